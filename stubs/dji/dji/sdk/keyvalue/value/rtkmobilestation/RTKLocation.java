// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.rtkmobilestation;

import dji.sdk.keyvalue.value.common.LocationCoordinate3D;

public class RTKLocation {
    private LocationCoordinate3D baseStationLocation;
    private RTKPositioningSolution positioningSolution;
    private LocationCoordinate3D mobileStationLocation;
    private Double stdLatitude;
    private Double stdLongitude;
    private Double stdAltitude;

    public RTKLocation(LocationCoordinate3D baseStationLocation, RTKPositioningSolution positioningSolution, LocationCoordinate3D mobileStationLocation, Double stdLatitude, Double stdLongitude, Double stdAltitude) {
        this.baseStationLocation = baseStationLocation;
        this.positioningSolution = positioningSolution;
        this.mobileStationLocation = mobileStationLocation;
        this.stdLatitude = stdLatitude;
        this.stdLongitude = stdLongitude;
        this.stdAltitude = stdAltitude;
    }

    public LocationCoordinate3D getBaseStationLocation() { return baseStationLocation; }
    public RTKPositioningSolution getPositioningSolution() { return positioningSolution; }
    public LocationCoordinate3D getMobileStationLocation() { return mobileStationLocation; }
    public Double getStdLatitude() { return stdLatitude; }
    public Double getStdLongitude() { return stdLongitude; }
    public Double getStdAltitude() { return stdAltitude; }

    @Override
    public String toString() {
        return "RTKLocation{baseStationLocation=" + baseStationLocation + ", positioningSolution=" + positioningSolution + ", mobileStationLocation=" + mobileStationLocation + ", stdLatitude=" + stdLatitude + ", stdLongitude=" + stdLongitude + ", stdAltitude=" + stdAltitude + "}";
    }
}
