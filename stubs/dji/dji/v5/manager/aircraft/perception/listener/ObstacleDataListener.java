// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.aircraft.perception.listener;

import dji.v5.manager.aircraft.perception.data.ObstacleData;

public interface ObstacleDataListener {
    void onUpdate(ObstacleData obstacleData);
}
