// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.perception.listener;

import dji.v5.manager.aircraft.perception.data.PerceptionInfo;

public interface PerceptionInformationListener {
    void onUpdate(PerceptionInfo perceptionInfo);
}
