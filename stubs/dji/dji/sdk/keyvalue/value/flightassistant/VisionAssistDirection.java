// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.flightassistant;

public enum VisionAssistDirection {
    OFF, FRONT, BACK, LEFT, RIGHT, UP, DOWN, AUTO, UNKNOWN
}
