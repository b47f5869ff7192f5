// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.value.camera;

public enum MediaFileType {
    JPEG, MP4, UNKNOWN
}
