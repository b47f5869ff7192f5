// Stand-in for DJI MSDK v5: the key values of the simulated aircraft behind KeyManager, and their listeners.
package dji.v5.stub;

import static dji.v5.stub.SimulatedAircraft.*;

import dji.sdk.keyvalue.key.BatteryKey;
import dji.sdk.keyvalue.key.CameraKey;
import dji.sdk.keyvalue.key.DJIKeyInfo;
import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.GimbalKey;
import dji.sdk.keyvalue.key.ProductKey;
import dji.sdk.keyvalue.key.RemoteControllerKey;
import dji.sdk.keyvalue.key.RtkMobileStationKey;
import dji.sdk.keyvalue.value.camera.CameraExposureMode;
import dji.sdk.keyvalue.value.camera.CameraFocusMode;
import dji.sdk.keyvalue.value.camera.CameraFocusState;
import dji.sdk.keyvalue.value.camera.CameraMode;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
import dji.sdk.keyvalue.value.camera.DateTime;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.sdk.keyvalue.value.camera.MediaFileType;
import dji.sdk.keyvalue.value.camera.LaserMeasureInformation;
import dji.sdk.keyvalue.value.camera.LaserMeasureState;
import dji.sdk.keyvalue.value.common.Attitude;
import dji.sdk.keyvalue.value.common.DoublePoint2D;
import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import dji.sdk.keyvalue.value.common.LocationCoordinate3D;
import dji.sdk.keyvalue.value.common.Velocity3D;
import dji.sdk.keyvalue.value.flightcontroller.FlightMode;
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation;
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode;
import dji.sdk.keyvalue.value.product.ProductType;
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKError;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKHeading;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKLocation;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.IDJIError;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimKeys {
    private static final class Listen {
        final DJIKeyInfo<?> info;
        final Object holder;
        final CommonCallbacks.KeyListener<Object> listener;
        Object last;

        Listen(DJIKeyInfo<?> info, Object holder, CommonCallbacks.KeyListener<Object> listener, Object last) {
            this.info = info;
            this.holder = holder;
            this.listener = listener;
            this.last = last;
        }
    }

    // Settable keys and their current values; every other key is computed from the aircraft.
    private static final Map<DJIKeyInfo<?>, Object> settings = new HashMap<>();
    private static final List<Listen> listeners = new CopyOnWriteArrayList<>();
    private static CameraFocusState focusState;
    // A 12 MP JPEG, and video at 100 Mbit/s.
    private static final double JPEG_BYTES = 6_000_000, VIDEO_BYTES_PER_S = 12_500_000;

    private SimKeys() {
    }

    static void resetSettings() {
        settings.clear();
        settings.put(CameraKey.KeyCameraVideoStreamSource, CameraVideoStreamSourceType.WIDE_CAMERA);
        settings.put(CameraKey.KeyCameraZoomRatios, 1.0);
        settings.put(CameraKey.KeyCameraFocusMode, CameraFocusMode.AF);
        settings.put(CameraKey.KeyCameraFocusTarget, new DoublePoint2D(0.5, 0.5));
        settings.put(CameraKey.KeyExposureMode, CameraExposureMode.PROGRAM);
        settings.put(CameraKey.KeyAELockEnabled, false);
        settings.put(CameraKey.KeyCameraMode, CameraMode.PHOTO_NORMAL);
        settings.put(CameraKey.KeyLaserMeasureEnabled, false);
        settings.put(RtkMobileStationKey.KeyRTKEnable, true);
        focusState = CameraFocusState.IDLE;
    }

    // Current value of a settable key, without advancing the aircraft (callers hold the aircraft lock).
    static Object setting(DJIKeyInfo<?> info) {
        return settings.get(info);
    }

    public static Object get(DJIKeyInfo<?> info) {
        synchronized (SimulatedAircraft.class) {
            step();
            return read(info);
        }
    }

    public static IDJIError noValue(DJIKeyInfo<?> info) {
        synchronized (SimulatedAircraft.class) {
            return connected() ? SimError.common("EXECUTION_FAILED", info + " has no value") : SimError.notConnected();
        }
    }

    // Returns the error the real SDK would report, or null when the value was set.
    public static IDJIError set(DJIKeyInfo<?> info, Object value) {
        synchronized (SimulatedAircraft.class) {
            if (!connected()) return SimError.notConnected();
            if (value == null) return SimError.common("PARAM_INVALID", "value is null");
            if (info == FlightControllerKey.KeyHomeLocation) {
                homeLatitude = ((LocationCoordinate2D) value).getLatitude();
                homeLongitude = ((LocationCoordinate2D) value).getLongitude();
            } else if (!settings.containsKey(info)) {
                return SimError.common("UNSUPPORTED", info + " cannot be set");
            } else if (info == CameraKey.KeyCameraMode && recording) {
                return SimError.common("SYSTEM_BUSY", "camera is recording");
            } else {
                settings.put(info, value);
                if (info == CameraKey.KeyCameraFocusMode) focusState = CameraFocusState.IDLE;
                Object mode = settings.get(CameraKey.KeyCameraFocusMode);
                // Focus on a target completes at once in the stand-in.
                if (info == CameraKey.KeyCameraFocusTarget && (mode == CameraFocusMode.AF || mode == CameraFocusMode.AFC)) {
                    focusState = CameraFocusState.SUCCESSFUL;
                }
            }
        }
        checkListeners(false);
        return null;
    }

    // Performs an action key on the aircraft; returns the refusal, or null when it was accepted.
    public static IDJIError act(DJIKeyInfo<?> info, Object param) {
        IDJIError error;
        synchronized (SimulatedAircraft.class) {
            step();
            error = connected() ? actLocked(info, param) : SimError.notConnected();
        }
        if (error == null) checkListeners(false);
        return error;
    }

    private static IDJIError actLocked(DJIKeyInfo<?> info, Object param) {
        if (info == FlightControllerKey.KeyStartTakeoff) {
            if (flying) return SimError.common("EXECUTION_FAILED", "aircraft is already flying");
            motorsOn = flying = true;
            phase = Phase.TAKEOFF;
            takeoffTarget = altitude + TAKEOFF_HEIGHT_M;
            homeLatitude = latitude;
            homeLongitude = longitude;
        } else if (info == FlightControllerKey.KeyStartAutoLanding) {
            if (!flying) return SimError.common("EXECUTION_FAILED", "aircraft is not flying");
            phase = Phase.LANDING;
        } else if (info == FlightControllerKey.KeyStartGoHome) {
            if (!flying) return SimError.common("EXECUTION_FAILED", "aircraft is not flying");
            if (homeLatitude == null) return SimError.common("EXECUTION_FAILED", "home point is not set");
            phase = Phase.GO_HOME;
        } else if (info == GimbalKey.KeyRotateByAngle) {
            if (!(param instanceof GimbalAngleRotation)) return SimError.common("PARAM_INVALID", "no rotation");
            rotateGimbal((GimbalAngleRotation) param);
        } else if (info == CameraKey.KeyStartShootPhoto) {
            if (settings.get(CameraKey.KeyCameraMode) == CameraMode.VIDEO_NORMAL) {
                return SimError.common("EXECUTION_FAILED", "camera is in video mode");
            }
            photos.add(new Photo(wallTimeMs(), wrap(heading + gimbalYawOffset),
                    (Double) settings.get(CameraKey.KeyCameraZoomRatios),
                    (CameraVideoStreamSourceType) settings.get(CameraKey.KeyCameraVideoStreamSource)));
            generated(MediaFileType.JPEG, JPEG_BYTES);
        } else if (info == CameraKey.KeyStartRecord) {
            if (settings.get(CameraKey.KeyCameraMode) != CameraMode.VIDEO_NORMAL) {
                return SimError.common("EXECUTION_FAILED", "camera is not in video mode");
            }
            if (recording) return SimError.common("EXECUTION_FAILED", "camera is already recording");
            recording = true;
            recordStartNs = lastNs;
        } else if (info == CameraKey.KeyStopRecord) {
            if (!recording) return SimError.common("EXECUTION_FAILED", "camera is not recording");
            recording = false;
            generated(MediaFileType.MP4, (lastNs - recordStartNs) / 1_000_000_000.0 * VIDEO_BYTES_PER_S);
        } else {
            // Only takeoff, landing, go-home, gimbal rotation, photo and record start or stop work
            // as actions in this stub, and every other action key is refused as UNSUPPORTED.
            return SimError.common("UNSUPPORTED", info + " is not an action of the stand-in");
        }
        return null;
    }

    // The camera reports the file it wrote through CameraKey.KeyNewlyGeneratedMediaFile.
    private static void generated(MediaFileType type, double bytes) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(wallTimeMs());
        DateTime created = new DateTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        newestMedia = new GeneratedMediaFileInfo(type, ++mediaIndex, Math.round(bytes), created);
    }

    private static void rotateGimbal(GimbalAngleRotation r) {
        boolean relative = r.getMode() == GimbalAngleRotationMode.RELATIVE_ANGLE;
        if (r.getPitch() != null && !Boolean.TRUE.equals(r.getPitchIgnored())) {
            gimbalPitch = Math.max(-90, Math.min(35, (relative ? gimbalPitch : 0) + r.getPitch()));
        }
        if (r.getYaw() != null && !Boolean.TRUE.equals(r.getYawIgnored())) {
            gimbalYawOffset = wrap(relative ? gimbalYawOffset + r.getYaw() : r.getYaw() - heading);
        }
    }

    @SuppressWarnings("unchecked")
    public static void listen(DJIKeyInfo<?> info, Object holder, boolean getOnce, CommonCallbacks.KeyListener<?> listener) {
        CommonCallbacks.KeyListener<Object> l = (CommonCallbacks.KeyListener<Object>) listener;
        Object current = get(info);
        listeners.add(new Listen(info, holder, l, current));
        ensureTicker();
        if (getOnce && current != null) l.onValueChange(null, current);
    }

    // Cancels the holder's listeners, of one key or (info null) of all keys.
    public static void cancel(DJIKeyInfo<?> info, Object holder) {
        listeners.removeIf(l -> l.holder == holder && (info == null || l.info == info));
    }

    static void checkListeners(boolean fromTicker) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (SimulatedAircraft.class) {
            if (listeners.isEmpty()) return;
            step();
            for (Listen l : listeners) {
                Object now = read(l.info);
                // Values are compared by their text, which every stand-in value class writes out in full.
                if (String.valueOf(now).equals(String.valueOf(l.last))) continue;
                Object old = l.last;
                l.last = now;
                calls.add(() -> l.listener.onValueChange(old, now));
            }
        }
        for (Runnable call : calls) {
            if (fromTicker) onMain(call);
            else call.run();
        }
    }

    private static Object read(DJIKeyInfo<?> info) {
        if (info == ProductKey.KeyConnection) return connected();
        if (!connected()) return null;
        // The product type is fixed in this stub, whereas the SDK reports whichever aircraft is
        // connected.
        if (info == ProductKey.KeyProductType) return ProductType.DJI_MATRICE_4_SERIES;
        if (info == FlightControllerKey.KeyAircraftLocation3D) return new LocationCoordinate3D(latitude, longitude, altitude);
        // DJI reports velocity north-east-down.
        if (info == FlightControllerKey.KeyAircraftVelocity) return new Velocity3D(velocityNorth, velocityEast, 0.0 - velocityUp);
        // Pitch and roll are fixed at 0 in this stub, whereas the SDK reports the aircraft's
        // actual tilt.
        if (info == FlightControllerKey.KeyAircraftAttitude) return new Attitude(0.0, 0.0, heading);
        if (info == FlightControllerKey.KeyCompassHeading) return heading;
        if (info == FlightControllerKey.KeyIsFlying) return flying;
        if (info == FlightControllerKey.KeyAreMotorsOn) return motorsOn;
        if (info == FlightControllerKey.KeyFlightMode) return flightMode();
        if (info == FlightControllerKey.KeySerialNumber) return aircraftSerial;
        if (info == FlightControllerKey.KeyHomeLocation) {
            return homeLatitude == null ? null : new LocationCoordinate2D(homeLatitude, homeLongitude);
        }
        // Decimetres above what lies below.
        if (info == FlightControllerKey.KeyUltrasonicHeight) return (int) Math.round((altitude - surfaceBelow()) * 10);
        if (info == BatteryKey.KeyChargeRemainingInPercent) return batteryPercent;
        if (info == GimbalKey.KeyGimbalAttitude) return new Attitude(gimbalPitch, 0.0, wrap(heading + gimbalYawOffset));
        if (info == CameraKey.KeyCameraFocusState) return focusState;
        // This is always false here because KeyStartShootPhoto stores the photo at once, whereas
        // the SDK reports true while a shot is in progress.
        if (info == CameraKey.KeyIsShootingPhoto) return false;
        if (info == CameraKey.KeyIsRecording) return recording;
        if (info == CameraKey.KeyRecordingTime) return recording ? (int) ((lastNs - recordStartNs) / 1_000_000_000L) : 0;
        if (info == CameraKey.KeyNewlyGeneratedMediaFile) return newestMedia;
        if (info == CameraKey.KeyLaserMeasureInformation) return laser();
        if (info == RtkMobileStationKey.KeyRTKLocation) return rtkLocation();
        if (info == RtkMobileStationKey.KeyRTKFusionMobileStationLocation) {
            return new LocationCoordinate3D(latitude, longitude, altitude);
        }
        if (info == RtkMobileStationKey.KeyRTKHeading) return new RTKHeading(true, heading);
        if (info == RtkMobileStationKey.KeyRTKFusionMobileHeading) return heading;
        if (info == RtkMobileStationKey.KeyIsRTKConnected) return rtkEnabled();
        // The RTK error is fixed at NONE in this stub, whereas the SDK reports the module's
        // current fault.
        if (info == RtkMobileStationKey.KeyRTKError) return RTKError.NONE;
        if (info == RtkMobileStationKey.KeyFCRealRTKReferenceSource) {
            return rtkServiceRunning ? RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE : RTKReferenceStationSource.NONE;
        }
        if (info == RtkMobileStationKey.KeyIsRTKFusionDataUsable) {
            RTKPositioningSolution s = rtkLocation().getPositioningSolution();
            return s == RTKPositioningSolution.FIXED_POINT || s == RTKPositioningSolution.FLOAT;
        }
        if (info == RemoteControllerKey.KeySerialNumber) return controllerSerial;
        if (info == RemoteControllerKey.KeyRightDial) return rightDial;
        return settings.get(info);
    }

    private static FlightMode flightMode() {
        if (phase == Phase.TAKEOFF) return FlightMode.AUTO_TAKE_OFF;
        if (phase == Phase.LANDING) return FlightMode.AUTO_LANDING;
        if (phase == Phase.GO_HOME) return FlightMode.GO_HOME;
        return stickEnabled && flying ? FlightMode.VIRTUAL_STICK : FlightMode.GPS_NORMAL;
    }

    private static boolean rtkEnabled() {
        return Boolean.TRUE.equals(settings.get(RtkMobileStationKey.KeyRTKEnable));
    }

    private static RTKLocation rtkLocation() {
        RTKPositioningSolution s = rtkEnabled() ? rtkSolution : RTKPositioningSolution.NONE;
        if (s == RTKPositioningSolution.NONE) {
            return new RTKLocation(null, s, new LocationCoordinate3D(0.0, 0.0, 0.0), 0.0, 0.0, 0.0);
        }
        double std = s == RTKPositioningSolution.FIXED_POINT ? 0.02 : s == RTKPositioningSolution.FLOAT ? 0.15 : 1.5;
        return new RTKLocation(null, s, new LocationCoordinate3D(latitude, longitude, altitude), std, std, 2 * std);
    }

    // The laser follows the gimbal line from the aircraft to the pole top (within 1 m of its axis) or the ground.
    private static LaserMeasureInformation laser() {
        DoublePoint2D centre = new DoublePoint2D(50.0, 50.0);
        LocationCoordinate3D nowhere = new LocationCoordinate3D(0.0, 0.0, 0.0);
        if (!Boolean.TRUE.equals(settings.get(CameraKey.KeyLaserMeasureEnabled))) {
            return new LaserMeasureInformation(nowhere, 0.0, centre, LaserMeasureState.NO_SIGNAL);
        }
        if (gimbalPitch > -1) return new LaserMeasureInformation(nowhere, 0.0, centre, LaserMeasureState.TOO_FAR);
        double down = Math.sin(Math.toRadians(-gimbalPitch)), ahead = Math.cos(Math.toRadians(-gimbalPitch));
        double bearing = Math.toRadians(heading + gimbalYawOffset);
        double targetAltitude = groundAltitude;
        double drop = altitude - groundAltitude;
        if (hasPole && altitude > poleTop()) {
            double reach = (altitude - poleTop()) / down * ahead;
            double[] ne = offsetTo(poleLatitude, poleLongitude);
            if (Math.hypot(ne[0] - reach * Math.cos(bearing), ne[1] - reach * Math.sin(bearing)) <= 1.0) {
                targetAltitude = poleTop();
                drop = altitude - poleTop();
            }
        }
        double distance = drop / down;
        if (distance < 1.0) return new LaserMeasureInformation(nowhere, distance, centre, LaserMeasureState.TOO_CLOSE);
        if (distance > 1500) return new LaserMeasureInformation(nowhere, 0.0, centre, LaserMeasureState.TOO_FAR);
        double reach = distance * ahead;
        double lat = latitude + Math.toDegrees(reach * Math.cos(bearing) / EARTH_RADIUS_M);
        double lon = longitude + Math.toDegrees(reach * Math.sin(bearing) / (EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude))));
        return new LaserMeasureInformation(new LocationCoordinate3D(lat, lon, targetAltitude), distance, centre,
                LaserMeasureState.NORMAL);
    }
}
