// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public class Attitude {
    private Double pitch;
    private Double roll;
    private Double yaw;

    /**
     * Unlike the SDK class, this stub has no setters.
     */
    public Attitude(Double pitch, Double roll, Double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }

    public Double getPitch() { return pitch; }
    public Double getRoll() { return roll; }
    public Double getYaw() { return yaw; }

    @Override
    public String toString() {
        return "Attitude{pitch=" + pitch + ", roll=" + roll + ", yaw=" + yaw + "}";
    }
}
