// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package dji.v5.manager.interfaces;

import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener;
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener;

// The real SDK inherits these members from IVisualManager.
public interface IPerceptionManager {
    void addPerceptionInformationListener(PerceptionInformationListener listener);

    void removePerceptionInformationListener(PerceptionInformationListener listener);

    void addObstacleDataListener(ObstacleDataListener listener);

    void removeObstacleDataListener(ObstacleDataListener listener);
}
