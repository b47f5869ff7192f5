// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

import android.content.Context;

public interface ISDKManager {
    void init(Context context, SDKManagerCallback callback);

    void registerApp();

    boolean isRegistered();
}
