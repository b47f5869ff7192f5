// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

import android.view.Surface;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection;
import dji.v5.common.callback.CommonCallbacks;
import java.util.List;
import java.util.Map;

public interface ICameraStreamManager {
    void putCameraStreamSurface(ComponentIndexType index, Surface surface, int width, int height, ScaleType scaleType);

    void removeCameraStreamSurface(Surface surface);

    void addFrameListener(ComponentIndexType index, FrameFormat format, CameraFrameListener listener);

    void removeFrameListener(CameraFrameListener listener);

    void addAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener);

    void removeAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener);

    void enableVisionAssist(boolean enabled, CommonCallbacks.CompletionCallback callback);

    void setVisionAssistViewDirection(VisionAssistDirection direction, CommonCallbacks.CompletionCallback callback);

    void enableStream(ComponentIndexType index, boolean enabled);

    enum FrameFormat { YUV420_888, YUV444_888, YUY2, NV21, RGBA_8888 }

    enum ScaleType { FIX_XY, CENTER_CROP, CENTER_INSIDE }

    interface CameraFrameListener {
        void onFrame(byte[] frameData, int offset, int length, int width, int height, FrameFormat format);
    }

    interface AvailableCameraUpdatedListener {
        void onAvailableCameraUpdated(List<ComponentIndexType> availableCameraList);

        default void onCameraStreamEnableUpdate(Map<ComponentIndexType, Boolean> cameraStreamEnableMap) {
        }
    }
}
