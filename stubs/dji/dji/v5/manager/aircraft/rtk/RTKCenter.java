// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.rtk;

import dji.v5.manager.interfaces.IRTKCenter;
import dji.v5.stub.SimRtk;

public class RTKCenter {
    private RTKCenter() {
    }

    public static IRTKCenter getInstance() {
        return SimRtk.INSTANCE;
    }
}
