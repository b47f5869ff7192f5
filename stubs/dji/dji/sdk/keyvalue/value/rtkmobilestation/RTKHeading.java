// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.rtkmobilestation;

public class RTKHeading {
    private Boolean directEnable;
    private Double heading;

    public RTKHeading(Boolean directEnable, Double heading) {
        this.directEnable = directEnable;
        this.heading = heading;
    }

    public Boolean getDirectEnable() { return directEnable; }
    public Double getHeading() { return heading; }

    @Override
    public String toString() {
        return "RTKHeading{directEnable=" + directEnable + ", heading=" + heading + "}";
    }
}
