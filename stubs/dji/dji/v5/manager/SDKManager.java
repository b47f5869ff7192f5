// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager;

import dji.v5.manager.interfaces.ISDKManager;
import dji.v5.stub.SimSdk;

public class SDKManager {
    private SDKManager() {
    }

    public static ISDKManager getInstance() {
        return SimSdk.INSTANCE;
    }
}
