// Stand-in for DJI MSDK v5: obstacle sensing of the simulated aircraft.
package dji.v5.stub;

import static dji.v5.stub.SimulatedAircraft.*;

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType;
import dji.v5.manager.aircraft.perception.data.ObstacleData;
import dji.v5.manager.aircraft.perception.data.PerceptionInfo;
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener;
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener;
import dji.v5.manager.interfaces.IPerceptionManager;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimPerception implements IPerceptionManager {
    public static final SimPerception INSTANCE = new SimPerception();
    private static final int SECTOR_DEG = 10;
    private final List<ObstacleDataListener> obstacleListeners = new CopyOnWriteArrayList<>();
    private final List<PerceptionInformationListener> infoListeners = new CopyOnWriteArrayList<>();

    private SimPerception() {
    }

    @Override
    public void addPerceptionInformationListener(PerceptionInformationListener listener) {
        infoListeners.add(listener);
        ensureTicker();
        publish(false);
    }

    @Override
    public void removePerceptionInformationListener(PerceptionInformationListener listener) {
        infoListeners.remove(listener);
    }

    @Override
    public void addObstacleDataListener(ObstacleDataListener listener) {
        obstacleListeners.add(listener);
        ensureTicker();
        publish(false);
    }

    @Override
    public void removeObstacleDataListener(ObstacleDataListener listener) {
        obstacleListeners.remove(listener);
    }

    // Distances in mm; 0 means nothing detected in that direction.
    void publish(boolean fromTicker) {
        ObstacleData data;
        synchronized (SimulatedAircraft.class) {
            if (!connected()) return;
            step();
            int horizontal = horizontalObstacleM == null ? 0 : (int) Math.round(horizontalObstacleM * 1000);
            // Every sector gets the same horizontal distance here, whereas the SDK measures each
            // sector on its own.
            data = new ObstacleData(Collections.nCopies(360 / SECTOR_DEG, horizontal), 0,
                    (int) Math.round((altitude - surfaceBelow()) * 1000), SECTOR_DEG);
        }
        // These perception settings are fixed, whatever has been configured, whereas the SDK
        // reports the aircraft's current ones.
        PerceptionInfo info = new PerceptionInfo(true, 2.0, 1.0, ObstacleAvoidanceType.BRAKE);
        for (ObstacleDataListener l : obstacleListeners) {
            if (fromTicker) onMain(() -> l.onUpdate(data));
            else l.onUpdate(data);
        }
        for (PerceptionInformationListener l : infoListeners) {
            if (fromTicker) onMain(() -> l.onUpdate(info));
            else l.onUpdate(info);
        }
    }
}
