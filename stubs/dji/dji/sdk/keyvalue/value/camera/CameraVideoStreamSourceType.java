// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public enum CameraVideoStreamSourceType {
    DEFAULT_CAMERA, WIDE_CAMERA, ZOOM_CAMERA, INFRARED_CAMERA, UNKNOWN
}
