// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.waypoint3.model;

public enum WaypointMissionExecuteState {
    DISCONNECTED, IDLE, NOT_SUPPORTED, READY, UPLOADING, PREPARING, ENTER_WAYLINE, EXECUTING, INTERRUPTED, RECOVERING,
    FINISHED, RETURN_TO_START_POINT, UNKNOWN
}
