// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.Attitude;
import dji.sdk.keyvalue.value.common.EmptyMsg;
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation;

// In the real SDK most of these keys are inherited from DJIGimbalKey.
public class GimbalKey {
    public static final DJIKeyInfo<Attitude> KeyGimbalAttitude = new DJIKeyInfo<>("Gimbal.GimbalAttitude");
    public static final DJIActionKeyInfo<GimbalAngleRotation, EmptyMsg> KeyRotateByAngle = new DJIActionKeyInfo<>("Gimbal.RotateByAngle");
}
