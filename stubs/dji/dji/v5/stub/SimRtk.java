// Stand-in for DJI MSDK v5: RTK centre and custom network-RTK service of the simulated aircraft (connects nowhere).
package dji.v5.stub;

import static dji.v5.stub.SimulatedAircraft.*;

import dji.rtk.CoordinateSystem;
import dji.sdk.keyvalue.key.RtkMobileStationKey;
import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting;
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.ErrorType;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.aircraft.rtk.network.INetworkServiceInfoListener;
import dji.v5.manager.interfaces.INetworkRTKManager;
import dji.v5.manager.interfaces.IRTKCenter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimRtk implements IRTKCenter, INetworkRTKManager {
    public static final SimRtk INSTANCE = new SimRtk();
    private final List<INetworkServiceInfoListener> listeners = new CopyOnWriteArrayList<>();

    private SimRtk() {
    }

    @Override
    public INetworkRTKManager getCustomRTKManager() {
        return this;
    }

    @Override
    public void setAircraftRTKModuleEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = SimKeys.set(RtkMobileStationKey.KeyRTKEnable, enabled);
        if (error == null) callback.onSuccess();
        else callback.onFailure(error);
    }

    @Override
    public RTKCustomNetworkSetting getCustomNetworkRTKSettings() {
        synchronized (SimulatedAircraft.class) {
            return rtkSetting;
        }
    }

    @Override
    public void setCustomNetworkRTKSettings(RTKCustomNetworkSetting setting) {
        synchronized (SimulatedAircraft.class) {
            rtkSetting = setting;
        }
    }

    @Override
    public void startNetworkRTKService(CommonCallbacks.CompletionCallback callback) {
        startNetworkRTKService(CoordinateSystem.WGS84, callback);
    }

    // The corrections are simulated: the service reports a working stream without any network traffic.
    @Override
    public void startNetworkRTKService(CoordinateSystem coordinateSystem, CommonCallbacks.CompletionCallback callback) {
        // The coordinate system is ignored in this stub, and the service reports the same states
        // for any system.
        IDJIError error = null;
        synchronized (SimulatedAircraft.class) {
            RTKCustomNetworkSetting s = rtkSetting;
            if (!connected()) {
                error = SimError.notConnected();
            } else if (s == null || isBlank(s.getServerAddress()) || isBlank(s.getMountPoint())) {
                error = new SimError(ErrorType.RTK, "PARAM_INVALID", "custom network RTK settings are not set");
            } else if (rtkServiceRunning) {
                error = new SimError(ErrorType.RTK, "EXECUTION_FAILED", "network RTK service already started");
            } else {
                rtkServiceRunning = true;
            }
        }
        if (error != null) {
            callback.onFailure(error);
            return;
        }
        callback.onSuccess();
        publish(RTKServiceState.RTK_START_PROCESSING);
        publish(RTKServiceState.CONNECTING);
        publish(RTKServiceState.TRANSMITTING);
    }

    @Override
    public void stopNetworkRTKService(CommonCallbacks.CompletionCallback callback) {
        synchronized (SimulatedAircraft.class) {
            rtkServiceRunning = false;
        }
        callback.onSuccess();
        publish(RTKServiceState.DISCONNECTED);
    }

    @Override
    public void addNetworkRTKServiceInfoListener(INetworkServiceInfoListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeNetworkRTKServiceInfoListener(INetworkServiceInfoListener listener) {
        listeners.remove(listener);
    }

    private void publish(RTKServiceState state) {
        for (INetworkServiceInfoListener l : listeners) l.onServiceStateUpdate(state);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
