// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public class LocationCoordinate3D {
    private Double latitude;
    private Double longitude;
    private Double altitude;

    public LocationCoordinate3D(Double latitude, Double longitude, Double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public Double getAltitude() { return altitude; }

    @Override
    public String toString() {
        return "LocationCoordinate3D{latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "}";
    }
}
