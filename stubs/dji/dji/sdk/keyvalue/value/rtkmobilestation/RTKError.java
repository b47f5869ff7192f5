// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.rtkmobilestation;

public enum RTKError {
    NONE, CANNOT_START, CONNECTION_BROKEN, UNKNOWN
}
