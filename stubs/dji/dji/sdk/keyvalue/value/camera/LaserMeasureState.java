// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public enum LaserMeasureState {
    NORMAL, TOO_CLOSE, TOO_FAR, NO_SIGNAL, OUT_OF_RANGE, UNKNOWN
}
