// Stand-in for DJI MSDK v5: the one simulated aircraft behind the stand-in's managers; runs and tests drive it here.
package dji.v5.stub;

import android.os.Handler;
import android.os.Looper;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.sdk.keyvalue.value.flightcontroller.FlightCoordinateSystem;
import dji.sdk.keyvalue.value.flightcontroller.RollPitchControlMode;
import dji.sdk.keyvalue.value.flightcontroller.VerticalControlMode;
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam;
import dji.sdk.keyvalue.value.flightcontroller.YawControlMode;
import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Altitudes are metres relative to the take-off point; motion is integrated from elapsed time whenever state is read.
public final class SimulatedAircraft {
    // A photo taken through CameraKey.KeyStartShootPhoto.
    public static final class Photo {
        public final long timeMs;
        public final double latitude, longitude, altitude, heading, gimbalPitch, gimbalYaw, zoomRatio;
        public final CameraVideoStreamSourceType source;

        Photo(long timeMs, double gimbalYaw, double zoomRatio, CameraVideoStreamSourceType source) {
            this.timeMs = timeMs;
            latitude = SimulatedAircraft.latitude;
            longitude = SimulatedAircraft.longitude;
            altitude = SimulatedAircraft.altitude;
            heading = SimulatedAircraft.heading;
            gimbalPitch = SimulatedAircraft.gimbalPitch;
            this.gimbalYaw = gimbalYaw;
            this.zoomRatio = zoomRatio;
            this.source = source;
        }

        @Override
        public String toString() {
            return "Photo{" + latitude + ", " + longitude + ", alt=" + altitude + ", heading=" + heading + ", gimbal="
                    + gimbalPitch + "/" + gimbalYaw + ", zoom=" + zoomRatio + ", " + source + "}";
        }
    }

    enum Phase { NONE, TAKEOFF, LANDING, GO_HOME, WAYLINE }

    static final int PRODUCT_ID = 1;
    static final double TAKEOFF_HEIGHT_M = 1.2, VERTICAL_AUTO_SPEED = 1.0, GO_HOME_SPEED = 8.0;
    // Like the real watchdog: without a new command the aircraft brakes to a hover.
    static final long STICK_HOLD_NS = 500_000_000L;
    static final double EARTH_RADIUS_M = 6378137.0;

    static double latitude, longitude, altitude, heading, groundAltitude;
    static double velocityNorth, velocityEast, velocityUp;
    static boolean motorsOn, flying, sdkInitialized, unplugged;
    static Phase phase;
    static double takeoffTarget;
    static Double homeLatitude, homeLongitude;
    static double gimbalPitch, gimbalYawOffset;
    static RTKPositioningSolution rtkSolution;
    static boolean hasPole;
    static double poleLatitude, poleLongitude, poleHeight;
    static Double horizontalObstacleM;
    static int batteryPercent, rightDial;
    static String aircraftSerial, controllerSerial;
    static boolean stickEnabled, stickAdvanced;
    static VirtualStickFlightControlParam stick;
    static long stickAtNs, recordStartNs;
    static boolean recording, rtkServiceRunning;
    static RTKCustomNetworkSetting rtkSetting;
    static final List<Photo> photos = new ArrayList<>();
    // The file the camera wrote last (photo, or video when a recording stops); indexes count up from 1.
    static GeneratedMediaFileInfo newestMedia;
    static int mediaIndex;
    static byte[] frame;
    static int frameWidth, frameHeight;
    private static long clockOffsetNs;
    static long lastNs = System.nanoTime();
    private static ScheduledExecutorService ticker;
    private static long ticks;

    static {
        reset();
    }

    private SimulatedAircraft() {
    }

    // Back to a connected (once SDKManager.init ran) aircraft on the ground; registered listeners stay.
    public static void reset() {
        update(SimulatedAircraft::resetLocked);
    }

    private static void resetLocked() {
        latitude = 56.9496;
        longitude = 24.1052;
        altitude = heading = groundAltitude = 0;
        velocityNorth = velocityEast = velocityUp = 0;
        motorsOn = flying = unplugged = false;
        phase = Phase.NONE;
        homeLatitude = homeLongitude = null;
        gimbalPitch = gimbalYawOffset = 0;
        rtkSolution = RTKPositioningSolution.FIXED_POINT;
        hasPole = false;
        horizontalObstacleM = null;
        batteryPercent = 90;
        rightDial = 0;
        aircraftSerial = "SIMM4E00000001";
        controllerSerial = "SIMRC000000001";
        stickEnabled = stickAdvanced = false;
        stick = null;
        recording = rtkServiceRunning = false;
        rtkSetting = null;
        photos.clear();
        newestMedia = null;
        mediaIndex = 0;
        frame = null;
        SimKeys.resetSettings();
    }

    public static void setPosition(double lat, double lon, double relativeAltitude) {
        update(() -> {
            latitude = lat;
            longitude = lon;
            altitude = relativeAltitude;
        });
    }

    public static void setHeading(double degrees) {
        update(() -> heading = wrap(degrees));
    }

    // Ground level under the aircraft, relative to the take-off point (what the laser and downward sensor see).
    public static void setGroundAltitude(double relativeAltitude) {
        update(() -> groundAltitude = relativeAltitude);
    }

    public static void setRtkSolution(RTKPositioningSolution solution) {
        update(() -> rtkSolution = solution);
    }

    // A pole standing on the ground; its top is seen by the laser and the downward sensor within 1 m of its axis.
    public static void setPole(double lat, double lon, double heightAboveGround) {
        update(() -> {
            hasPole = true;
            poleLatitude = lat;
            poleLongitude = lon;
            poleHeight = heightAboveGround;
        });
    }

    // Distance reported in every horizontal obstacle sector; null means nothing in range.
    public static void setHorizontalObstacle(Double metres) {
        update(() -> horizontalObstacleM = metres);
    }

    public static void setBatteryPercent(int percent) {
        update(() -> batteryPercent = percent);
    }

    public static void setSerialNumbers(String aircraft, String remoteController) {
        update(() -> {
            aircraftSerial = aircraft;
            controllerSerial = remoteController;
        });
    }

    public static void setRightDial(int value) {
        update(() -> rightDial = value);
    }

    // RGBA_8888 frame the camera stream delivers from now on (null: the plain synthetic frame).
    public static synchronized void setFrame(byte[] rgba, int width, int height) {
        frame = rgba;
        frameWidth = width;
        frameHeight = height;
    }

    // Delivers the current frame to every camera-stream frame listener on the calling thread.
    public static void deliverFrame() {
        SimCameraStream.INSTANCE.publishFrame();
    }

    // Plugs or unplugs the product; reported to SDKManagerCallback and ProductKey.KeyConnection.
    public static void setConnected(boolean connected) {
        synchronized (SimulatedAircraft.class) {
            if (unplugged != connected) return;
            unplugged = !connected;
        }
        SimSdk.INSTANCE.reportProduct(connected);
        SimKeys.checkListeners(false);
    }

    // Moves the simulated clock forward, so tests need not wait for motion in real time.
    public static void advanceTime(double seconds) {
        update(() -> clockOffsetNs += (long) (seconds * 1e9));
    }

    public static synchronized double latitude() {
        step();
        return latitude;
    }

    public static synchronized double longitude() {
        step();
        return longitude;
    }

    public static synchronized double altitude() {
        step();
        return altitude;
    }

    public static synchronized double heading() {
        step();
        return heading;
    }

    public static synchronized double gimbalPitch() {
        return gimbalPitch;
    }

    public static synchronized boolean isFlying() {
        step();
        return flying;
    }

    public static synchronized List<Photo> photos() {
        return new ArrayList<>(photos);
    }

    public static synchronized boolean isRecording() {
        return recording;
    }

    public static synchronized boolean isVirtualStickEnabled() {
        return stickEnabled;
    }

    public static synchronized boolean isVirtualStickAdvancedModeEnabled() {
        return stickAdvanced;
    }

    // The last advanced virtual-stick command accepted (null after disable).
    public static synchronized VirtualStickFlightControlParam lastStickParam() {
        return stick;
    }

    // Changes the state and tells key and perception listeners about it on the calling thread.
    private static void update(Runnable change) {
        synchronized (SimulatedAircraft.class) {
            step();
            change.run();
        }
        SimKeys.checkListeners(false);
        SimPerception.INSTANCE.publish(false);
    }

    static boolean connected() {
        return sdkInitialized && !unplugged;
    }

    static long now() {
        return System.nanoTime() + clockOffsetNs;
    }

    static long wallTimeMs() {
        return System.currentTimeMillis() + clockOffsetNs / 1_000_000L;
    }

    // Brings the state up to the current time in steps of at most 20 ms.
    static synchronized void step() {
        long t = now();
        while (lastNs < t) {
            long h = Math.min(t - lastNs, 20_000_000L);
            lastNs += h;
            integrate(h / 1e9);
        }
    }

    private static void integrate(double dt) {
        velocityNorth = velocityEast = velocityUp = 0;
        double yawRate = 0;
        if (!flying) return;
        if (phase == Phase.TAKEOFF) {
            velocityUp = Math.min(VERTICAL_AUTO_SPEED, (takeoffTarget - altitude) / dt);
            if (altitude + velocityUp * dt >= takeoffTarget - 1e-6) phase = Phase.NONE;
        } else if (phase == Phase.LANDING) {
            velocityUp = -VERTICAL_AUTO_SPEED;
        } else if (phase == Phase.GO_HOME) {
            double[] ne = offsetTo(homeLatitude, homeLongitude);
            double d = Math.hypot(ne[0], ne[1]);
            if (d < 0.5) {
                phase = Phase.LANDING;
            } else {
                double speed = Math.min(GO_HOME_SPEED, d / dt);
                velocityNorth = ne[0] / d * speed;
                velocityEast = ne[1] / d * speed;
            }
        } else if (phase == Phase.WAYLINE) {
            SimWaypoint.INSTANCE.fly(dt);
        } else if (stickEnabled && stick != null && lastNs - stickAtNs <= STICK_HOLD_NS) {
            yawRate = applyStick(stick, dt);
        }
        latitude += Math.toDegrees(velocityNorth * dt / EARTH_RADIUS_M);
        longitude += Math.toDegrees(velocityEast * dt / (EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude))));
        altitude += velocityUp * dt;
        heading = wrap(heading + yawRate * dt);
        if (altitude <= groundAltitude) {
            altitude = groundAltitude;
            if (phase == Phase.LANDING) {
                phase = Phase.NONE;
                flying = motorsOn = false;
            }
        }
    }

    // DJI's virtual-stick axes: in GROUND frame pitch is east and roll is north; in BODY frame roll is forward, pitch right.
    private static double applyStick(VirtualStickFlightControlParam p, double dt) {
        if (p.getRollPitchControlMode() == RollPitchControlMode.VELOCITY) {
            double pitch = clamp(p.getPitch(), 23), roll = clamp(p.getRoll(), 23);
            if (p.getRollPitchCoordinateSystem() == FlightCoordinateSystem.BODY) {
                double yaw = Math.toRadians(heading);
                velocityNorth = roll * Math.cos(yaw) - pitch * Math.sin(yaw);
                velocityEast = roll * Math.sin(yaw) + pitch * Math.cos(yaw);
            } else {
                velocityNorth = roll;
                velocityEast = pitch;
            }
        }
        if (p.getVerticalControlMode() == VerticalControlMode.VELOCITY) velocityUp = clamp(p.getVerticalThrottle(), 6);
        if (p.getYawControlMode() == YawControlMode.ANGULAR_VELOCITY) return clamp(p.getYaw(), 100);
        if (p.getYawControlMode() == YawControlMode.ANGLE && p.getYaw() != null) {
            return clamp(wrap(p.getYaw() - heading) / dt, 100);
        }
        return 0;
    }

    private static double clamp(Double value, double limit) {
        return value == null ? 0 : Math.max(-limit, Math.min(limit, value));
    }

    static double wrap(double degrees) {
        double d = ((degrees + 180) % 360 + 360) % 360 - 180;
        return d == -180 ? 180 : d;
    }

    // North and east metres from the aircraft to a point.
    static double[] offsetTo(double lat, double lon) {
        return new double[] {
            Math.toRadians(lat - latitude) * EARTH_RADIUS_M,
            Math.toRadians(lon - longitude) * EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude))
        };
    }

    static double poleTop() {
        return groundAltitude + poleHeight;
    }

    // Relative altitude of what lies straight below: the pole top within 1 m of its axis, else the ground.
    static double surfaceBelow() {
        if (hasPole && altitude > poleTop()) {
            double[] ne = offsetTo(poleLatitude, poleLongitude);
            if (Math.hypot(ne[0], ne[1]) <= 1.0) return poleTop();
        }
        return groundAltitude;
    }

    static byte[] frameData() {
        if (frame == null) {
            frameWidth = 640;
            frameHeight = 480;
            frame = new byte[frameWidth * frameHeight * 4];
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    // Sky, ground, one dark pole in the middle and a wire across it.
                    boolean pole = Math.abs(x - frameWidth / 2) < 6 && y > 100;
                    boolean wire = Math.abs(y - 120) < 2;
                    int i = (y * frameWidth + x) * 4;
                    int r = pole || wire ? 40 : y < 300 ? 150 : 90;
                    int g = pole || wire ? 40 : y < 300 ? 180 : 110;
                    int b = pole || wire ? 40 : y < 300 ? 210 : 70;
                    frame[i] = (byte) r;
                    frame[i + 1] = (byte) g;
                    frame[i + 2] = (byte) b;
                    frame[i + 3] = (byte) 255;
                }
            }
        }
        return frame;
    }

    // Listener calls caused by a caller run on its thread; those from the ticker go to the main thread, as DJI's do.
    static void onMain(Runnable call) {
        Looper main = Looper.getMainLooper();
        if (main == null || main.getThread() == Thread.currentThread()) call.run();
        else new Handler(main).post(call);
    }

    // A daemon ticker keeps listeners fed while any are registered: keys at 10 Hz, perception 5 Hz, frames ~3 Hz.
    static synchronized void ensureTicker() {
        if (ticker != null) return;
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "dji-stand-in-ticker");
            t.setDaemon(true);
            return t;
        });
        ticker.scheduleAtFixedRate(SimulatedAircraft::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    private static void tick() {
        try {
            ticks++;
            SimKeys.checkListeners(true);
            if (ticks % 2 == 0) SimPerception.INSTANCE.publish(true);
            if (ticks % 3 == 0) SimCameraStream.INSTANCE.publishFrame();
        } catch (Throwable ignored) {
            // A failing listener must not stop the ticker.
        }
    }
}
