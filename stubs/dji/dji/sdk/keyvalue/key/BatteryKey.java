// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.sdk.keyvalue.key;

// In the real SDK most of these keys are inherited from DJIBatteryKey.
public class BatteryKey {
    public static final DJIKeyInfo<Integer> KeyChargeRemainingInPercent = new DJIKeyInfo<>("Battery.ChargeRemainingInPercent");
}
