// Stand-in for DJI MSDK v5: virtual sticks of the simulated aircraft (only advanced mode moves it).
package dji.v5.stub;

import static dji.v5.stub.SimulatedAircraft.*;

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthority;
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason;
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.virtualstick.VirtualStickState;
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener;
import dji.v5.manager.interfaces.IVirtualStickManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimVirtualStick implements IVirtualStickManager {
    public static final SimVirtualStick INSTANCE = new SimVirtualStick();
    private final List<VirtualStickStateListener> listeners = new CopyOnWriteArrayList<>();

    private SimVirtualStick() {
    }

    @Override
    public void enableVirtualStick(CommonCallbacks.CompletionCallback callback) {
        setEnabled(true, callback);
    }

    @Override
    public void disableVirtualStick(CommonCallbacks.CompletionCallback callback) {
        setEnabled(false, callback);
    }

    private void setEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        boolean ok;
        synchronized (SimulatedAircraft.class) {
            ok = connected();
            if (ok) {
                step();
                stickEnabled = enabled;
                stick = null;
            }
        }
        if (!ok) {
            callback.onFailure(SimError.notConnected());
            return;
        }
        callback.onSuccess();
        publish(FlightControlAuthorityChangeReason.MSDK_REQUEST);
    }

    @Override
    public void setVirtualStickStateListener(VirtualStickStateListener listener) {
        listeners.add(listener);
        listener.onVirtualStickStateUpdate(state());
    }

    @Override
    public void removeVirtualStickStateListener(VirtualStickStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setVirtualStickAdvancedModeEnabled(boolean enabled) {
        synchronized (SimulatedAircraft.class) {
            stickAdvanced = enabled;
        }
        publish(null);
    }

    // Like the real aircraft, commands are ignored unless virtual stick and its advanced mode are on.
    @Override
    public void sendVirtualStickAdvancedParam(VirtualStickFlightControlParam param) {
        synchronized (SimulatedAircraft.class) {
            step();
            if (!stickEnabled || !stickAdvanced || param == null) return;
            stick = param;
            stickAtNs = lastNs;
        }
    }

    // The speed level scales only the plain (non-advanced) sticks, which the stand-in does not fly.
    @Override
    public void setSpeedLevel(double speedLevel) {
    }

    private VirtualStickState state() {
        synchronized (SimulatedAircraft.class) {
            return new VirtualStickState(stickEnabled, stickEnabled ? FlightControlAuthority.MSDK : FlightControlAuthority.RC,
                    stickAdvanced);
        }
    }

    private void publish(FlightControlAuthorityChangeReason reason) {
        VirtualStickState state = state();
        for (VirtualStickStateListener l : listeners) {
            l.onVirtualStickStateUpdate(state);
            if (reason != null) l.onChangeReasonUpdate(reason);
        }
    }
}
