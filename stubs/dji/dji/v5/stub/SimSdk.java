// Stand-in for DJI MSDK v5: SDK start-up; the simulated product connects on init and registration always fails.
package dji.v5.stub;

import android.content.Context;
import dji.v5.common.error.ErrorType;
import dji.v5.common.register.DJISDKInitEvent;
import dji.v5.manager.interfaces.ISDKManager;
import dji.v5.manager.interfaces.SDKManagerCallback;

public final class SimSdk implements ISDKManager {
    public static final SimSdk INSTANCE = new SimSdk();
    private volatile SDKManagerCallback callback;

    private SimSdk() {
    }

    @Override
    public void init(Context context, SDKManagerCallback callback) {
        this.callback = callback;
        callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 0);
        callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100);
        boolean connected;
        synchronized (SimulatedAircraft.class) {
            SimulatedAircraft.sdkInitialized = true;
            connected = SimulatedAircraft.connected();
        }
        if (connected) callback.onProductConnect(SimulatedAircraft.PRODUCT_ID);
        SimKeys.checkListeners(false);
    }

    // DJI's app-key licence check: the stand-in has no valid key and refuses every time.
    @Override
    public void registerApp() {
        SDKManagerCallback cb = callback;
        if (cb != null) {
            cb.onRegisterFailure(new SimError(ErrorType.SDK, "REGISTRATION_FAILED",
                    "app key is not valid: registration refused (DJI licence check, not available in the stand-in)"));
        }
    }

    @Override
    public boolean isRegistered() {
        // This is always false here because registerApp always fails, whereas the SDK returns true
        // once registration has succeeded.
        return false;
    }

    void reportProduct(boolean connected) {
        SDKManagerCallback cb = callback;
        if (cb == null) return;
        if (connected) cb.onProductConnect(SimulatedAircraft.PRODUCT_ID);
        else cb.onProductDisconnect(SimulatedAircraft.PRODUCT_ID);
    }
}
