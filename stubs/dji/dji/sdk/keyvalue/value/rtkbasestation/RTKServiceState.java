// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.rtkbasestation;

public enum RTKServiceState {
    RTCM_CONNECTED, RTCM_NORMAL, DISABLED, AIRCRAFT_DISCONNECTED, CONNECTING, TRANSMITTING, LOGIN_FAILURE, DISCONNECTED, READY, RTK_START_PROCESSING, UNKNOWN
}
