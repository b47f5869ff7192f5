// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.common;

public enum CameraLensType {
    CAMERA_LENS_ZOOM, CAMERA_LENS_WIDE, CAMERA_LENS_THERMAL, CAMERA_LENS_DEFAULT, UNKNOWN
}
