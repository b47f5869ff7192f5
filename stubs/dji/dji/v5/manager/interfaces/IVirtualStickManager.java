// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener;

public interface IVirtualStickManager {
    void enableVirtualStick(CommonCallbacks.CompletionCallback callback);

    void disableVirtualStick(CommonCallbacks.CompletionCallback callback);

    void setVirtualStickStateListener(VirtualStickStateListener listener);

    void removeVirtualStickStateListener(VirtualStickStateListener listener);

    void setVirtualStickAdvancedModeEnabled(boolean enabled);

    void sendVirtualStickAdvancedParam(VirtualStickFlightControlParam param);

    void setSpeedLevel(double speedLevel);
}
