/*
 * Simulates the drone gateway in memory. Most commands succeed at once and do nothing, while the
 * movement commands overwrite one `DroneState` snapshot that `getDroneState` returns, jumping
 * straight to the end point instead of moving over time. Horizontal velocity and raw control
 * commands leave that snapshot unchanged. `returnToSafeHome` works only after
 * `setSafeHomeFromCurrentPosition` has recorded a home. Video status comes from a recording flag
 * and start time that `startAiVideoCapture` sets and `stopAiVideoCapture` clears.
 */
package lv.sybevex.poleinspection.dji

import kotlin.math.abs
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.RtkStatus

class MockDjiDroneGateway : DjiDroneGateway {

    /**
     * Single mutable snapshot that each movement method replaces through `copy`, so fields such as
     * yaw, gimbal pitch and accuracy keep their starting values unless a method overrides them.
     */
    private var state = DroneState(
        position = GeoPoint(lat = 56.94960, lon = 24.10520, altM = 45.0),
        speedMs = 0.0,
        verticalSpeedMs = 0.0,
        rtkStatus = RtkStatus.FIX,
        horizontalAccuracyM = 0.08,
        yawDeg = -90.0,
        gimbalPitchDeg = -90.0
    )
    /**
     * Stays null until `setSafeHomeFromCurrentPosition` runs, and while it is null
     * `returnToSafeHome` fails.
     */
    private var safeHome: GeoPoint? = null
    private var aiVideoRecording = false
    /**
     * Only read while `aiVideoRecording` is true, so a stale value after stopping has no effect.
     */
    private var aiVideoStartedAtMs = 0L

    override suspend fun connectAndRegister(): Result<Unit> = Result.success(Unit)

    override suspend fun takePhotoNow(): Result<Unit> = Result.success(Unit)

    override suspend fun startAiVideoCapture(): Result<AiVideoCameraStatus> {
        aiVideoRecording = true
        aiVideoStartedAtMs = System.currentTimeMillis()
        return Result.success(getAiVideoCameraStatus())
    }

    override suspend fun stopAiVideoCapture(): Result<AiVideoCameraStatus> {
        aiVideoRecording = false
        return Result.success(getAiVideoCameraStatus())
    }

    override fun getAiVideoCameraStatus(): AiVideoCameraStatus {
        // Integer division truncates to whole seconds: a start 2,500 ms ago reports 2.
        val duration = if (aiVideoRecording) {
            ((System.currentTimeMillis() - aiVideoStartedAtMs) / 1000L).toInt()
        } else {
            0
        }
        return AiVideoCameraStatus(
            recording = aiVideoRecording,
            recordingTimeSeconds = duration,
            cameraMode = if (aiVideoRecording) "VIDEO_NORMAL" else "PHOTO_NORMAL",
            cameraSource = "MOCK_WIDE_CAMERA",
            zoomRatio = 1.0,
            storageSummary = "mock"
        )
    }

    override suspend fun getBatteryPercent(): Result<Int?> = Result.success(87)

    override suspend fun sendRawGroundControlForSeconds(
        pitchCommandMs: Double,
        rollCommandMs: Double,
        seconds: Double
    ): Result<Unit> = Result.success(Unit)

    override suspend fun sendGroundVelocityForSeconds(
        northVelocityMs: Double,
        eastVelocityMs: Double,
        seconds: Double
    ): Result<Unit> = Result.success(Unit)

    override suspend fun returnToSafeHome(): Result<Unit> {
        val home = safeHome ?: return Result.failure(IllegalStateException("safe home nav iestatīts"))
        // Puts the drone at the home's lat/lon at a fixed 30 m and ignores the stored altitude,
        // which is always 0.
        state = state.copy(position = home.copy(altM = 30.0), verticalSpeedMs = 0.0)
        return Result.success(Unit)
    }

    override suspend fun setSafeHomeFromCurrentPosition(): Result<Unit> {
        // Keeps only the horizontal position and sets altitude to 0.
        safeHome = state.position.copy(altM = 0.0)
        return Result.success(Unit)
    }

    override suspend fun getSafeHomeText(): String =
        safeHome?.let { "safe home: ${it.lat}, ${it.lon}, alt=${it.altM}" } ?: "safe home: nav"

    override suspend fun startAutoTakeoffToHover2m(): Result<Unit> {
        state = state.copy(position = state.position.copy(altM = 2.0), verticalSpeedMs = 0.0)
        return Result.success(Unit)
    }

    override suspend fun startAutoLanding(): Result<Unit> {
        state = state.copy(position = state.position.copy(altM = 0.0), verticalSpeedMs = 0.0)
        return Result.success(Unit)
    }

    override suspend fun sendVerticalVelocityForSeconds(
        verticalVelocityMs: Double,
        seconds: Double
    ): Result<Unit> {
        // Altitude changes by velocity times duration, so 45 m at -1.5 m/s for 4 s gives 39 m;
        // nothing clamps the result, so it can go below zero. `verticalSpeedMs` keeps only the
        // magnitude and stays set until another command resets it to 0.
        state = state.copy(
            position = state.position.copy(altM = state.position.altM + verticalVelocityMs * seconds),
            verticalSpeedMs = abs(verticalVelocityMs)
        )
        return Result.success(Unit)
    }

    override suspend fun startHoverHold(): Result<Unit> = Result.success(Unit)

    override suspend fun stopHoverHold(): Result<Unit> = Result.success(Unit)

    override suspend fun getDroneState(): Result<DroneState> = Result.success(state)

    override suspend fun enableAppControl(): Result<Unit> = Result.success(Unit)

    override suspend fun sendHoverCommand(): Result<Unit> = Result.success(Unit)

    override suspend fun abortAutonomousMotionToHover(): Result<Unit> = Result.success(Unit)

    override val manualOperatorFlightControlBlockReason: String = ""

    override suspend fun disableAppControl(): Result<Unit> = Result.success(Unit)

    override suspend fun flyToApproximatePole(
        pole: Pole,
        transitAltitudeOverrideM: Double?
    ): Result<Unit> {
        // Uses the override altitude when one is given and otherwise the pole's own approximate
        // altitude.
        val target = transitAltitudeOverrideM?.let { pole.approx.copy(altM = it) } ?: pole.approx
        // RTK status is set back to FIX on arrival, undoing any other status the snapshot held.
        state = state.copy(
            position = target,
            verticalSpeedMs = 0.0,
            rtkStatus = RtkStatus.FIX
        )
        return Result.success(Unit)
    }

    override suspend fun prepareTapCamera(): Result<Unit> = Result.success(Unit)

    override suspend fun flyToTapTarget(target: GeoPoint): Result<Unit> {
        state = state.copy(
            position = target,
            verticalSpeedMs = 0.0,
            rtkStatus = RtkStatus.FIX
        )
        return Result.success(Unit)
    }

    override suspend fun uploadAndStartInspection(route: List<PhotoWaypoint>): Result<Unit> {
        // An empty route is rejected before the state is touched; otherwise the drone jumps to the
        // last waypoint and skips the ones before it.
        if (route.isEmpty()) return Result.failure(IllegalArgumentException("Route is empty"))
        state = state.copy(position = route.last().position, verticalSpeedMs = 0.0)
        return Result.success(Unit)
    }

    override suspend fun pauseMission(): Result<Unit> = Result.success(Unit)

    override suspend fun goToNextApproximatePole(nextPole: Pole?): Result<Unit> {
        // A null pole returns a failure at once; otherwise the call is handed to
        // `flyToApproximatePole` without an altitude argument, so the interface's default applies.
        return flyToApproximatePole(nextPole ?: return Result.failure(IllegalArgumentException("Nav nākamā staba")))
    }
}
