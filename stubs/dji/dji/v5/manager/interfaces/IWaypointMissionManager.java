// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener;

public interface IWaypointMissionManager {
    void pushKMZFileToAircraft(String path, CommonCallbacks.CompletionCallbackWithProgress<Double> callback);

    void addWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener);

    void removeWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener);

    void startMission(String missionFileName, CommonCallbacks.CompletionCallback callback);
}
