// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.virtualstick;

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason;

public interface VirtualStickStateListener {
    void onVirtualStickStateUpdate(VirtualStickState stickState);

    void onChangeReasonUpdate(FlightControlAuthorityChangeReason reason);
}
