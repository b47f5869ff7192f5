// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.flightcontroller;

public enum FlightControlAuthorityChangeReason {
    MSDK_REQUEST, AUTO_TEST_REQUEST, OSDK_REQUEST, RC_LOST, RC_NOT_P_MODE, RC_SWITCH, RC_PAUSE_STOP, RC_ONE_KEY_GO_HOME, BATTERY_LOW_GO_HOME, BATTERY_SUPER_LOW_LANDING, OSDK_LOST, NEAR_BOUNDARY, AIRPORT_REQUEST, UNKNOWN
}
