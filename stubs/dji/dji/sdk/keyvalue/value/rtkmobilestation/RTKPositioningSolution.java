// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.rtkmobilestation;

public enum RTKPositioningSolution {
    NONE, SINGLE_POINT, FLOAT, FIXED_POINT, GNSS_ABOVE, UNKNOWN
}
