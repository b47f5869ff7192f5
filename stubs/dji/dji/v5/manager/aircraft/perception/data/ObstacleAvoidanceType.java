// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.perception.data;

public enum ObstacleAvoidanceType {
    BRAKE, BYPASS, CLOSE
}
