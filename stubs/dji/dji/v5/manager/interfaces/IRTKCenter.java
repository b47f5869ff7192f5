// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;

public interface IRTKCenter {
    INetworkRTKManager getCustomRTKManager();

    void setAircraftRTKModuleEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback);
}
