// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.perception.data;

public class PerceptionInfo {
    private final Boolean working;
    private final double horizontalBrakingDistance;
    private final double verticalBrakingDistance;
    private final ObstacleAvoidanceType obstacleAvoidanceType;

    // Stand-in constructor: every sensor works (or not) alike and avoidance is on in every direction.
    public PerceptionInfo(Boolean working, double horizontalBrakingM, double verticalBrakingM, ObstacleAvoidanceType type) {
        this.working = working;
        horizontalBrakingDistance = horizontalBrakingM;
        verticalBrakingDistance = verticalBrakingM;
        obstacleAvoidanceType = type;
    }

    public Boolean getUpwardObstacleAvoidanceWorking() { return working; }
    public Boolean getDownwardObstacleAvoidanceWorking() { return working; }
    public Boolean getForwardObstacleAvoidanceWorking() { return working; }
    public Boolean getBackwardObstacleAvoidanceWorking() { return working; }
    public Boolean getLeftSideObstacleAvoidanceWorking() { return working; }
    public Boolean getRightSideObstacleAvoidanceWorking() { return working; }
    /**
     * These three always give true in this stub, whatever has been set, unlike the SDK, where each
     * reports whether avoidance is switched on for that direction.
     */
    public boolean isHorizontalObstacleAvoidanceEnabled() { return true; }
    public boolean isDownwardObstacleAvoidanceEnabled() { return true; }
    public boolean isUpwardObstacleAvoidanceEnabled() { return true; }
    public double getHorizontalObstacleAvoidanceBrakingDistance() { return horizontalBrakingDistance; }
    public double getDownwardObstacleAvoidanceBrakingDistance() { return verticalBrakingDistance; }
    public double getUpwardObstacleAvoidanceBrakingDistance() { return verticalBrakingDistance; }
    public ObstacleAvoidanceType getObstacleAvoidanceType() { return obstacleAvoidanceType; }

    @Override
    public String toString() {
        return "PerceptionInfo{working=" + working + ", type=" + obstacleAvoidanceType + "}";
    }
}
