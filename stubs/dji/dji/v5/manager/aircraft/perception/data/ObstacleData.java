// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.perception.data;

import java.util.List;

public class ObstacleData {
    private final List<Integer> horizontalObstacleDistance;
    private final int upwardObstacleDistance;
    private final int downwardObstacleDistance;
    private final int horizontalAngleInterval;

    // Stand-in constructor: distances in mm, sector 0 at the aircraft's heading, clockwise.
    public ObstacleData(List<Integer> horizontal, int upward, int downward, int angleInterval) {
        horizontalObstacleDistance = horizontal;
        upwardObstacleDistance = upward;
        downwardObstacleDistance = downward;
        horizontalAngleInterval = angleInterval;
    }

    public List<Integer> getHorizontalObstacleDistance() { return horizontalObstacleDistance; }
    public int getUpwardObstacleDistance() { return upwardObstacleDistance; }
    public int getDownwardObstacleDistance() { return downwardObstacleDistance; }
    public int getHorizontalAngleInterval() { return horizontalAngleInterval; }

    @Override
    public String toString() {
        return "ObstacleData{horizontal=" + horizontalObstacleDistance + ", upward=" + upwardObstacleDistance
                + ", downward=" + downwardObstacleDistance + ", interval=" + horizontalAngleInterval + "}";
    }
}
