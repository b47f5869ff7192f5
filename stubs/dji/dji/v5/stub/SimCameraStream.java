// Stand-in for DJI MSDK v5: camera stream of the simulated aircraft (RGBA frames to listeners; surfaces stay blank).
package dji.v5.stub;

import static dji.v5.stub.SimulatedAircraft.*;

import android.view.Surface;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.interfaces.ICameraStreamManager;
import dji.v5.manager.interfaces.IMediaDataCenter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimCameraStream implements IMediaDataCenter, ICameraStreamManager {
    public static final SimCameraStream INSTANCE = new SimCameraStream();
    private final List<CameraFrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private final List<AvailableCameraUpdatedListener> availableListeners = new CopyOnWriteArrayList<>();
    private volatile boolean visionAssist;

    private SimCameraStream() {
    }

    @Override
    public ICameraStreamManager getCameraStreamManager() {
        return this;
    }

    // Nothing is drawn into surfaces; frames reach only frame listeners.
    @Override
    public void putCameraStreamSurface(ComponentIndexType index, Surface surface, int width, int height, ScaleType scaleType) {
    }

    @Override
    public void removeCameraStreamSurface(Surface surface) {
    }

    @Override
    public void addFrameListener(ComponentIndexType index, FrameFormat format, CameraFrameListener listener) {
        // The index and format are ignored, so every listener gets RGBA_8888 frames of the one
        // simulated camera, whereas the SDK delivers the requested camera in the requested format.
        frameListeners.add(listener);
        ensureTicker();
    }

    @Override
    public void removeFrameListener(CameraFrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void addAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener) {
        availableListeners.add(listener);
        listener.onAvailableCameraUpdated(available());
    }

    @Override
    public void removeAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener) {
        availableListeners.remove(listener);
    }

    @Override
    public void enableVisionAssist(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        if (!isConnected()) {
            callback.onFailure(SimError.notConnected());
            return;
        }
        visionAssist = enabled;
        callback.onSuccess();
        for (AvailableCameraUpdatedListener l : availableListeners) l.onAvailableCameraUpdated(available());
    }

    @Override
    public void setVisionAssistViewDirection(VisionAssistDirection direction, CommonCallbacks.CompletionCallback callback) {
        // The direction is ignored in this stub, so the call only checks the connection.
        if (isConnected()) callback.onSuccess();
        else callback.onFailure(SimError.notConnected());
    }

    // Streams are always on in the stand-in.
    @Override
    public void enableStream(ComponentIndexType index, boolean enabled) {
    }

    void publishFrame() {
        byte[] data;
        int width, height;
        synchronized (SimulatedAircraft.class) {
            if (!connected() || frameListeners.isEmpty()) return;
            data = frameData();
            width = frameWidth;
            height = frameHeight;
        }
        for (CameraFrameListener l : frameListeners) l.onFrame(data, 0, data.length, width, height, FrameFormat.RGBA_8888);
    }

    private List<ComponentIndexType> available() {
        List<ComponentIndexType> list = new ArrayList<>();
        if (!isConnected()) return list;
        list.add(ComponentIndexType.LEFT_OR_MAIN);
        if (visionAssist) list.add(ComponentIndexType.VISION_ASSIST);
        return list;
    }

    private static boolean isConnected() {
        synchronized (SimulatedAircraft.class) {
            return connected();
        }
    }
}
