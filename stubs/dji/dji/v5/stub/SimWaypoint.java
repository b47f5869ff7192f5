// Stand-in for DJI MSDK v5: waypoint (WPML) missions flown by the simulated aircraft.
package dji.v5.stub;

import static dji.v5.stub.SimulatedAircraft.*;

import dji.sdk.keyvalue.key.CameraKey;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener;
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SimWaypoint {
    public static final SimWaypoint INSTANCE = new SimWaypoint();
    public final List<WaypointMissionExecuteStateListener> listeners = new CopyOnWriteArrayList<>();

    private static final class Point {
        double lat, lon, alt, speed, poiLat, poiLon, pitch, hoverSeconds;
        boolean photo;
    }

    private static final Pattern PLACEMARK = Pattern.compile("<Placemark>(.*?)</Placemark>", Pattern.DOTALL);
    private final Map<String, List<Point>> missions = new HashMap<>();
    private List<Point> points;
    private int index;
    private boolean arrived;
    private double hoverLeft;

    private SimWaypoint() {
    }

    // Reads wpmz/waylines.wpml of the KMZ; the mission is named after the file without ".kmz".
    public void push(String path, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        List<Point> parsed = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("wpmz/waylines.wpml");
            if (entry == null) throw new IllegalArgumentException("no wpmz/waylines.wpml");
            String xml;
            try (InputStream in = zip.getInputStream(entry)) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = PLACEMARK.matcher(xml);
            while (m.find()) {
                String pm = m.group(1);
                Point p = new Point();
                String[] ll = tag(pm, "coordinates").split(",");
                p.lon = Double.parseDouble(ll[0].trim());
                p.lat = Double.parseDouble(ll[1].trim());
                p.alt = Double.parseDouble(tag(pm, "wpml:executeHeight"));
                p.speed = Double.parseDouble(tag(pm, "wpml:waypointSpeed"));
                String[] poi = tag(pm, "wpml:waypointPoiPoint").split(",");
                p.poiLon = Double.parseDouble(poi[0].trim());
                p.poiLat = Double.parseDouble(poi[1].trim());
                p.pitch = Double.parseDouble(tag(pm, "wpml:waypointGimbalPitchAngle"));
                p.hoverSeconds = Double.parseDouble(tag(pm, "wpml:hoverTime"));
                p.photo = pm.contains("<wpml:actionActuatorFunc>takePhoto</wpml:actionActuatorFunc>");
                parsed.add(p);
            }
        } catch (Exception e) {
            callback.onFailure(SimError.common("PARAM_INVALID", "KMZ: " + e.getMessage()));
            return;
        }
        synchronized (SimulatedAircraft.class) {
            if (!connected()) {
                callback.onFailure(SimError.notConnected());
                return;
            }
            missions.put(new File(path).getName().replaceFirst("\\.kmz$", ""), parsed);
        }
        // Progress jumps straight to 1.0 once the file is parsed, whereas the SDK's upload reports
        // progress in steps as the KMZ is sent to the aircraft.
        callback.onProgressUpdate(1.0);
        callback.onSuccess();
        report(WaypointMissionExecuteState.READY);
    }

    public void start(String missionFileName, CommonCallbacks.CompletionCallback callback) {
        String refusal = null;
        synchronized (SimulatedAircraft.class) {
            step();
            List<Point> mission = missions.get(missionFileName);
            // Unlike the SDK, where a WPML mission can start on the ground and take off by itself,
            // this stub refuses to start unless the aircraft is already flying.
            if (!connected()) refusal = "not connected";
            else if (!flying) refusal = "aircraft is not flying";
            else if (mission == null || mission.isEmpty()) refusal = "no uploaded mission " + missionFileName;
            else {
                points = mission;
                index = 0;
                arrived = false;
                phase = Phase.WAYLINE;
            }
        }
        if (refusal != null) {
            callback.onFailure(SimError.common("EXECUTION_FAILED", refusal));
            return;
        }
        callback.onSuccess();
        report(WaypointMissionExecuteState.EXECUTING);
    }

    // One integration step (under the aircraft lock): fly straight to the point, face the POI, hover, photograph.
    void fly(double dt) {
        Point p = points.get(index);
        if (!arrived) {
            double[] ne = offsetTo(p.lat, p.lon);
            double dz = p.alt - altitude;
            double d = Math.sqrt(ne[0] * ne[0] + ne[1] * ne[1] + dz * dz);
            if (d < 0.05) {
                arrived = true;
                hoverLeft = p.hoverSeconds;
                double[] poi = offsetTo(p.poiLat, p.poiLon);
                heading = wrap(Math.toDegrees(Math.atan2(poi[1], poi[0])));
                gimbalYawOffset = 0;
                gimbalPitch = Math.max(-90, Math.min(35, p.pitch));
                return;
            }
            double speed = Math.min(p.speed, d / dt);
            velocityNorth = ne[0] / d * speed;
            velocityEast = ne[1] / d * speed;
            velocityUp = dz / d * speed;
            return;
        }
        hoverLeft -= dt;
        if (hoverLeft > 0) return;
        if (p.photo) {
            photos.add(new Photo(wallTimeMs(), wrap(heading + gimbalYawOffset),
                    (Double) SimKeys.setting(CameraKey.KeyCameraZoomRatios),
                    (CameraVideoStreamSourceType) SimKeys.setting(CameraKey.KeyCameraVideoStreamSource)));
        }
        index++;
        arrived = false;
        if (index >= points.size()) {
            phase = Phase.NONE;
            report(WaypointMissionExecuteState.FINISHED);
        }
    }

    private void report(WaypointMissionExecuteState state) {
        for (WaypointMissionExecuteStateListener l : listeners) onMain(() -> l.onMissionStateUpdate(state));
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) throw new IllegalArgumentException("no <" + name + ">");
        return m.group(1).trim();
    }
}
