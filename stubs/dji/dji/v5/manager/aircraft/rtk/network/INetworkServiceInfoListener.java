// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.rtk.network;

import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState;
import dji.v5.common.error.IDJIError;

public interface INetworkServiceInfoListener {
    void onServiceStateUpdate(RTKServiceState state);

    void onErrorCodeUpdate(IDJIError code);
}
