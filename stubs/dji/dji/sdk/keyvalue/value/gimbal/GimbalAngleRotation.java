// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.gimbal;

public class GimbalAngleRotation {
    private GimbalAngleRotationMode mode;
    private Double pitch;
    private Double roll;
    private Double yaw;
    private Boolean pitchIgnored;
    private Boolean rollIgnored;
    private Boolean yawIgnored;
    private Double duration;
    private Boolean jointReferenceUsed;
    private Integer timeout;

    public GimbalAngleRotation() {
    }

    public GimbalAngleRotationMode getMode() { return mode; }
    public void setMode(GimbalAngleRotationMode mode) { this.mode = mode; }
    public Double getPitch() { return pitch; }
    public void setPitch(Double pitch) { this.pitch = pitch; }
    public Double getRoll() { return roll; }
    public void setRoll(Double roll) { this.roll = roll; }
    public Double getYaw() { return yaw; }
    public void setYaw(Double yaw) { this.yaw = yaw; }
    public Boolean getPitchIgnored() { return pitchIgnored; }
    public void setPitchIgnored(Boolean pitchIgnored) { this.pitchIgnored = pitchIgnored; }
    public Boolean getRollIgnored() { return rollIgnored; }
    public void setRollIgnored(Boolean rollIgnored) { this.rollIgnored = rollIgnored; }
    public Boolean getYawIgnored() { return yawIgnored; }
    public void setYawIgnored(Boolean yawIgnored) { this.yawIgnored = yawIgnored; }
    public Double getDuration() { return duration; }
    public void setDuration(Double duration) { this.duration = duration; }
    public Boolean getJointReferenceUsed() { return jointReferenceUsed; }
    public void setJointReferenceUsed(Boolean jointReferenceUsed) { this.jointReferenceUsed = jointReferenceUsed; }
    public Integer getTimeout() { return timeout; }
    public void setTimeout(Integer timeout) { this.timeout = timeout; }

    @Override
    public String toString() {
        return "GimbalAngleRotation{mode=" + mode + ", pitch=" + pitch + ", roll=" + roll + ", yaw=" + yaw + ", pitchIgnored=" + pitchIgnored + ", rollIgnored=" + rollIgnored + ", yawIgnored=" + yawIgnored + ", duration=" + duration + ", jointReferenceUsed=" + jointReferenceUsed + ", timeout=" + timeout + "}";
    }
}
