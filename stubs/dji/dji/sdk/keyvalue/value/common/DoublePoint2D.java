// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public class DoublePoint2D {
    private Double x;
    private Double y;

    public DoublePoint2D(Double x, Double y) {
        this.x = x;
        this.y = y;
    }

    public Double getX() { return x; }
    public Double getY() { return y; }

    @Override
    public String toString() {
        return "DoublePoint2D{x=" + x + ", y=" + y + "}";
    }
}
