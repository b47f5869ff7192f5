// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.rtk;

public enum CoordinateSystem {
    WGS84, CGCS2000, UNKNOWN
}
