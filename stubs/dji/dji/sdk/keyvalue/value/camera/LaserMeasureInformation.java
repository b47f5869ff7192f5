// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

import dji.sdk.keyvalue.value.common.DoublePoint2D;
import dji.sdk.keyvalue.value.common.LocationCoordinate3D;

public class LaserMeasureInformation {
    private LocationCoordinate3D location3D;
    private Double distance;
    private DoublePoint2D targetPoint;
    private LaserMeasureState laserMeasureState;

    /**
     * Fields are set only through this constructor; the SDK class also offers a no-argument
     * constructor and setters.
     */
    public LaserMeasureInformation(LocationCoordinate3D location3D, Double distance, DoublePoint2D targetPoint, LaserMeasureState laserMeasureState) {
        this.location3D = location3D;
        this.distance = distance;
        this.targetPoint = targetPoint;
        this.laserMeasureState = laserMeasureState;
    }

    public LocationCoordinate3D getLocation3D() { return location3D; }
    public Double getDistance() { return distance; }
    public DoublePoint2D getTargetPoint() { return targetPoint; }
    public LaserMeasureState getLaserMeasureState() { return laserMeasureState; }

    @Override
    public String toString() {
        return "LaserMeasureInformation{location3D=" + location3D + ", distance=" + distance + ", targetPoint=" + targetPoint + ", laserMeasureState=" + laserMeasureState + "}";
    }
}
