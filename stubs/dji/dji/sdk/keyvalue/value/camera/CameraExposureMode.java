// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public enum CameraExposureMode {
    PROGRAM, SHUTTER_PRIORITY, APERTURE_PRIORITY, MANUAL, UNKNOWN
}
