// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.waypoint3;

import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState;

public interface WaypointMissionExecuteStateListener {
    void onMissionStateUpdate(WaypointMissionExecuteState state);
}
