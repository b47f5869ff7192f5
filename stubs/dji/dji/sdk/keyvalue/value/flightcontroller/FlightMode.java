// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.flightcontroller;

public enum FlightMode {
    GPS_NORMAL, AUTO_TAKE_OFF, AUTO_LANDING, GO_HOME, VIRTUAL_STICK, GPS_TRIPOD, AUTO_AVOIDANCE, FORCE_LANDING, UNKNOWN
}
