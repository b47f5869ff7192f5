// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.gimbal;

public enum GimbalAngleRotationMode {
    RELATIVE_ANGLE, ABSOLUTE_ANGLE, UNKNOWN
}
