// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.waypoint3;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.interfaces.IWaypointMissionManager;
import dji.v5.stub.SimWaypoint;

public class WaypointMissionManager implements IWaypointMissionManager {
    private static final WaypointMissionManager INSTANCE = new WaypointMissionManager();

    private WaypointMissionManager() {
    }

    public static WaypointMissionManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void pushKMZFileToAircraft(String path, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        SimWaypoint.INSTANCE.push(path, callback);
    }

    @Override
    public void addWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener) {
        SimWaypoint.INSTANCE.listeners.add(listener);
    }

    @Override
    public void removeWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener) {
        SimWaypoint.INSTANCE.listeners.remove(listener);
    }

    @Override
    public void startMission(String missionFileName, CommonCallbacks.CompletionCallback callback) {
        SimWaypoint.INSTANCE.start(missionFileName, callback);
    }
}
