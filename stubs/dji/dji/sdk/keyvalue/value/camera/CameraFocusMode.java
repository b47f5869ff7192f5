// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public enum CameraFocusMode {
    MANUAL, AF, AFC, FINE_TUNE, UNKNOWN
}
