package lv.sybevex.poleinspection.dji

import android.util.Log
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.camera.LaserMeasureInformation
import dji.sdk.keyvalue.value.common.Attitude
import dji.sdk.keyvalue.value.common.CameraLensType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import kotlin.coroutines.resume

/**
 * Lightweight DJI key bridge for the laser rangefinder (RNG).
 *
 * Provides exception-isolated reads of:
 *   - Laser measurement enabled state
 *   - Laser measurement information (distance, target point, location3D, state)
 *   - Gimbal pitch
 *
 * Key reads are wrapped in try/catch so that SDK failures never crash the app.
 */
object DjiRngReader {

    /**
     * Both readers log under this same tag, so one logcat filter shows RNG and RTK output
     * together.
     */
    private const val TAG = "PoleDJI"

    /** Serialises laser commands so concurrent callers never interleave DJI state writes. */
    private val laserCommandMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Enabled state is read and written on the zoom lens of the main camera, and the measurement
     * information uses the same lens.
     */
    private fun laserEnabledKey(): DJIKey<Boolean> = KeyTools.createCameraKey(
        CameraKey.KeyLaserMeasureEnabled,
        ComponentIndexType.LEFT_OR_MAIN,
        CameraLensType.CAMERA_LENS_ZOOM
    )

    // ── Gimbal pitch ────────────────────────────────────────────────────────

    /**
     * Returns the current gimbal pitch in degrees (negative = pointing downward),
     * or null if the key is unavailable / throws.
     */
    fun readGimbalPitchDeg(): Double? {
        return try {
            val key = KeyTools.createKey(
                GimbalKey.KeyGimbalAttitude,
                ComponentIndexType.LEFT_OR_MAIN
            )
            val attitude: Attitude? = KeyManager.getInstance().getValue(key)
            // A missing attitude gives null, as a thrown read does.
            attitude?.pitch
        } catch (t: Throwable) {
            Log.w(TAG, "GIMBAL PITCH ERROR: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /**
     * True when the gimbal pitch indicates nadir aim (±[toleranceDeg]° of −90°).
     * Returns false when [pitchDeg] is null or not finite.
     */
    fun isNadirPitch(pitchDeg: Double?, toleranceDeg: Double = 3.0): Boolean {
        // Example: −88.5 gives |1.5| ≤ 3, so true; −86.0 gives 4.0, so false.
        if (pitchDeg == null || pitchDeg.isInfinite() || pitchDeg.isNaN()) return false
        return kotlin.math.abs(pitchDeg + 90.0) <= toleranceDeg
    }

    suspend fun setLaserMeasureEnabled(enabled: Boolean): Result<Unit> {
        // The lock is held across the read-compare and the SDK write, so two callers can't both
        // see the old state and send conflicting writes.
        laserCommandMutex.lock()
        try {
        // When the state can't be read (null), the write is still sent.
        if (readLaserMeasureEnabledQuiet() == enabled) return Result.success(Unit)
        // If the caller is cancelled while waiting, the finally block still releases the lock.
        return kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            try {
                KeyManager.getInstance().setValue(
                    laserEnabledKey(),
                    enabled,
                    object : CommonCallbacks.CompletionCallback {
                        override fun onSuccess() {
                            Log.i(TAG, "DJI RNG LASER: ${if (enabled) "ON" else "OFF"}")
                            // The isActive check keeps a late or repeated callback from resuming a
                            // continuation that was already cancelled or resumed.
                            if (cont.isActive) cont.resume(Result.success(Unit))
                        }

                        override fun onFailure(error: IDJIError) {
                            if (cont.isActive) cont.resume(
                                Result.failure(IllegalStateException("Laser ${if (enabled) "ON" else "OFF"} failed: $error"))
                            )
                        }
                    }
                )
            } catch (t: Throwable) {
                // A synchronous throw from setValue is returned as a failure and is not rethrown.
                if (cont.isActive) cont.resume(Result.failure(t))
            }
        }
        } finally {
            laserCommandMutex.unlock()
        }
    }

    /**
     * Fire-and-forget: no mutex, no state pre-check, and the result only reaches the log.
     */
    fun requestLaserMeasureEnabled(enabled: Boolean) {
        try {
            KeyManager.getInstance().setValue(
                laserEnabledKey(),
                enabled,
                object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() {
                        Log.i(TAG, "DJI RNG LASER ASYNC: ${if (enabled) "ON" else "OFF"}")
                    }

                    override fun onFailure(error: IDJIError) {
                        Log.w(TAG, "DJI RNG LASER ASYNC ERROR: $error")
                    }
                }
            )
        } catch (t: Throwable) {
            Log.w(TAG, "DJI RNG LASER ASYNC ERROR: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    fun readLaserMeasureEnabledQuiet(): Boolean? {
        return try {
            KeyManager.getInstance().getValue(laserEnabledKey())
        } catch (_: Throwable) {
            null
        }
    }

    fun readLaserMeasureInfoQuiet(): LaserMeasureInformation? {
        return try {
            val key = KeyTools.createCameraKey(
                CameraKey.KeyLaserMeasureInformation,
                ComponentIndexType.LEFT_OR_MAIN,
                CameraLensType.CAMERA_LENS_ZOOM
            )
            KeyManager.getInstance().getValue(key)
        } catch (_: Throwable) {
            null
        }
    }

    fun isUsableMeasurement(info: LaserMeasureInformation?): Boolean {
        val distance = info?.distance ?: return false
        // NaN, infinite, and any distance under 1 m are rejected.
        return !distance.isNaN() && !distance.isInfinite() && distance >= 1.0
    }

    /**
     * Sanitized laser reading.
     *
     * External values are validated and clamped here:
     *   - distance must be finite and >= 1 m,
     *   - GPS is rejected when NaN/Infinity or out of WGS84 range,
     *   - altitude is null when it is not finite,
     *   - target-point ratios are clamped to 0..1.
     *
     * Returns null when the laser did not produce a usable (>=1 m) reading or when
     * GPS is invalid.
     */
    fun readLaserSnapshotQuiet(): LaserSnapshot? {
        val info = readLaserMeasureInfoQuiet() ?: return null
        if (!isUsableMeasurement(info)) return null
        val loc3D = info.location3D ?: return null
        val lat = loc3D.latitude
        val lon = loc3D.longitude
        val alt = loc3D.altitude
        // The range check below also rejects NaN, but this explicit test keeps the intent visible.
        if (lat.isNaN() || lat.isInfinite() || lon.isNaN() || lon.isInfinite()) return null
        // Bounds are inclusive, so exactly ±90 and ±180 pass.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null

        val tp = info.targetPoint
        // Target point is treated as a 0–100 value. Example: 37.5 gives 0.375, 120 is clamped to
        // 1.0, and −5 to 0.0. A non-finite or missing axis gives null.
        val cropFracX = tp?.x?.takeIf { !it.isNaN() && !it.isInfinite() }?.let { (it / 100.0).coerceIn(0.0, 1.0) }
        val cropFracY = tp?.y?.takeIf { !it.isNaN() && !it.isInfinite() }?.let { (it / 100.0).coerceIn(0.0, 1.0) }

        // The timestamp is the local read time, not a time reported by the SDK.
        return LaserSnapshot(
            distanceM = info.distance,
            targetLat = lat,
            targetLon = lon,
            targetAltitudeM = alt.takeIf { !it.isNaN() && !it.isInfinite() },
            targetScreenX01 = cropFracX,
            targetScreenY01 = cropFracY,
            stateText = info.laserMeasureState?.toString() ?: "UNKNOWN",
            readAtMs = System.currentTimeMillis()
        )
    }

    /**
     * Reflection-only target altitude extractor.
     *
     * Reads the altitude from `location3D` inside info; any failure yields null.
     */
    fun tryExtractTargetAltitudeM(info: Any?): Double? {
        if (info == null) return null
        return try {
            // Only a public getLocation3D is found, because the lookup uses public methods.
            val loc3DMethod = info.javaClass.methods.firstOrNull { it.name == "getLocation3D" } ?: return null
            val loc3D = loc3DMethod.invoke(info) ?: return null
            // Try common getters on location3D
            val altMethod = loc3D.javaClass.methods.firstOrNull {
                // Names match case-insensitively. The first match in reflection order is used,
                // which need not follow the order listed here.
                it.name.equals("getAltitude", true) ||
                it.name.equals("getAlt", true) ||
                it.name.equals("getHeight", true) ||
                it.name.equals("getZ", true)
            } ?: return null
            val v = altMethod.invoke(loc3D)
            // Boxed results of any other type, including null, give null.
            when (v) {
                is Double -> v
                is Float -> v.toDouble()
                is Int -> v.toDouble()
                is Long -> v.toDouble()
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun readLaserMeasureInfo(onLog: (String) -> Unit): LaserMeasureInformation? {
        val info = readLaserMeasureInfoQuiet()
        fun log(msg: String) {
            Log.i(TAG, msg)
            onLog(msg)
        }
        // The raw info is logged before the null check, so a failed read still leaves a line.
        log("DJI RNG: LaserMeasureInformation = $info")
        if (info != null) {
            log("DJI RNG: distance = ${info.distance}")
            log("DJI RNG: location3D = ${info.location3D}")
            log("DJI RNG: targetPoint = ${info.targetPoint}")
            log("DJI RNG: state = ${info.laserMeasureState}")
        }
        return info
    }
}
