// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.camera.CameraExposureMode;
import dji.sdk.keyvalue.value.camera.CameraFocusMode;
import dji.sdk.keyvalue.value.camera.CameraFocusState;
import dji.sdk.keyvalue.value.camera.CameraMode;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.sdk.keyvalue.value.camera.LaserMeasureInformation;
import dji.sdk.keyvalue.value.common.DoublePoint2D;
import dji.sdk.keyvalue.value.common.EmptyMsg;

// In the real SDK most of these keys are inherited from DJICameraKey.
public class CameraKey {
    /**
     * Each key info here holds only a dotted name string; in the SDK a key info also carries its
     * component and subcomponent types and a value converter.
     */
    public static final DJIKeyInfo<CameraVideoStreamSourceType> KeyCameraVideoStreamSource = new DJIKeyInfo<>("Camera.CameraVideoStreamSource");
    public static final DJIKeyInfo<Double> KeyCameraZoomRatios = new DJIKeyInfo<>("Camera.CameraZoomRatios");
    public static final DJIKeyInfo<CameraFocusMode> KeyCameraFocusMode = new DJIKeyInfo<>("Camera.CameraFocusMode");
    public static final DJIKeyInfo<DoublePoint2D> KeyCameraFocusTarget = new DJIKeyInfo<>("Camera.CameraFocusTarget");
    public static final DJIKeyInfo<CameraFocusState> KeyCameraFocusState = new DJIKeyInfo<>("Camera.CameraFocusState");
    public static final DJIKeyInfo<CameraExposureMode> KeyExposureMode = new DJIKeyInfo<>("Camera.ExposureMode");
    public static final DJIKeyInfo<Boolean> KeyAELockEnabled = new DJIKeyInfo<>("Camera.AELockEnabled");
    public static final DJIKeyInfo<CameraMode> KeyCameraMode = new DJIKeyInfo<>("Camera.CameraMode");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartShootPhoto = new DJIActionKeyInfo<>("Camera.StartShootPhoto");
    public static final DJIKeyInfo<Boolean> KeyIsShootingPhoto = new DJIKeyInfo<>("Camera.IsShootingPhoto");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartRecord = new DJIActionKeyInfo<>("Camera.StartRecord");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStopRecord = new DJIActionKeyInfo<>("Camera.StopRecord");
    public static final DJIKeyInfo<Boolean> KeyIsRecording = new DJIKeyInfo<>("Camera.IsRecording");
    public static final DJIKeyInfo<Integer> KeyRecordingTime = new DJIKeyInfo<>("Camera.RecordingTime");
    public static final DJIKeyInfo<GeneratedMediaFileInfo> KeyNewlyGeneratedMediaFile = new DJIKeyInfo<>("Camera.NewlyGeneratedMediaFile");
    public static final DJIKeyInfo<Boolean> KeyLaserMeasureEnabled = new DJIKeyInfo<>("Camera.LaserMeasureEnabled");
    public static final DJIKeyInfo<LaserMeasureInformation> KeyLaserMeasureInformation = new DJIKeyInfo<>("Camera.LaserMeasureInformation");
}
