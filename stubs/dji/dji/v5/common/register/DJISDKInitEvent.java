// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.common.register;

public enum DJISDKInitEvent {
    START_TO_INITIALIZE, INITIALIZE_COMPLETE
}
