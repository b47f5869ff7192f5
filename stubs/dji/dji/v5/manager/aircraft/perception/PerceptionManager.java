// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.perception;

import dji.v5.manager.interfaces.IPerceptionManager;
import dji.v5.stub.SimPerception;

public class PerceptionManager {
    private PerceptionManager() {
    }

    public static IPerceptionManager getInstance() {
        return SimPerception.INSTANCE;
    }
}
