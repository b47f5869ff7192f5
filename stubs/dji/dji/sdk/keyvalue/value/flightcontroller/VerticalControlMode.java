// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.flightcontroller;

public enum VerticalControlMode {
    VELOCITY, POSITION, UNKNOWN
}
