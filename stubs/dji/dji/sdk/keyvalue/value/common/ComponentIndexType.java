// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public enum ComponentIndexType {
    LEFT_OR_MAIN, RIGHT, UP, FPV, VISION_ASSIST, UNKNOWN
}
