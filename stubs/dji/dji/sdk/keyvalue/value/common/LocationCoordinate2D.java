// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public class LocationCoordinate2D {
    private Double latitude;
    private Double longitude;

    public LocationCoordinate2D(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }

    @Override
    public String toString() {
        return "LocationCoordinate2D{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
