// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.common.error;

public enum ErrorType {
    COMMON, SDK, RTK, UNKNOWN
}
