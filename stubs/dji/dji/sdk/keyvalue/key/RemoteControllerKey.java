// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

// In the real SDK most of these keys are inherited from DJIRemoteControllerKey.
public class RemoteControllerKey {
    public static final DJIKeyInfo<String> KeySerialNumber = new DJIKeyInfo<>("RemoteController.SerialNumber");
    public static final DJIKeyInfo<Integer> KeyRightDial = new DJIKeyInfo<>("RemoteController.RightDial");
}
