// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.virtualstick;

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthority;

public class VirtualStickState {
    private final boolean isVirtualStickEnable;
    private final boolean isVirtualStickAdvancedModeEnabled;
    private final FlightControlAuthority currentFlightControlAuthorityOwner;

    public VirtualStickState(boolean enabled, FlightControlAuthority owner, boolean advancedModeEnabled) {
        isVirtualStickEnable = enabled;
        currentFlightControlAuthorityOwner = owner;
        isVirtualStickAdvancedModeEnabled = advancedModeEnabled;
    }

    public boolean isVirtualStickEnable() { return isVirtualStickEnable; }
    public boolean isVirtualStickAdvancedModeEnabled() { return isVirtualStickAdvancedModeEnabled; }
    public FlightControlAuthority getCurrentFlightControlAuthorityOwner() { return currentFlightControlAuthorityOwner; }

    @Override
    public String toString() {
        return "VirtualStickState{enabled=" + isVirtualStickEnable + ", advanced=" + isVirtualStickAdvancedModeEnabled
                + ", owner=" + currentFlightControlAuthorityOwner + "}";
    }
}
