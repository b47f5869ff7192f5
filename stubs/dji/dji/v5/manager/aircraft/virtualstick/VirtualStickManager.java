// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.virtualstick;

import dji.v5.manager.interfaces.IVirtualStickManager;
import dji.v5.stub.SimVirtualStick;

public class VirtualStickManager {
    private VirtualStickManager() {
    }

    public static IVirtualStickManager getInstance() {
        return SimVirtualStick.INSTANCE;
    }
}
