// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public class Velocity3D {
    private Double x;
    private Double y;
    private Double z;

    public Velocity3D(Double x, Double y, Double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Double getX() { return x; }
    public Double getY() { return y; }
    public Double getZ() { return z; }

    @Override
    public String toString() {
        return "Velocity3D{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
