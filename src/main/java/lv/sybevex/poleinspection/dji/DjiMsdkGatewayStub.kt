/*
 * Implements the drone gateway without touching any aircraft, and keeps no state between calls.
 * Each override returns at once, either with a Result that carries NotImplementedError or with a
 * fixed value. A caller that checks each Result stops at connection, state reading, pole transit,
 * pausing or advancing to the next pole. Camera, photo, velocity, takeoff, landing, home and
 * app-control commands appear to succeed.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole

/**
 * No-op [DjiDroneGateway] stub.
 *
 * Connecting, reading drone state, flying to poles and pausing the mission fail with
 * [NotImplementedError]; the other overridden commands return [Result.success].
 * Members not overridden here use the interface defaults.
 */
class DjiMsdkGatewayStub : DjiDroneGateway {
    /**
     * The error is wrapped in a Result rather than thrown, so it is raised only when a caller
     * unwraps it, for example with getOrThrow.
     */
    override suspend fun connectAndRegister(): Result<Unit> = notWired()
    override suspend fun getDroneState(): Result<DroneState> = notWired()

    override suspend fun flyToApproximatePole(pole: Pole, transitAltitudeOverrideM: Double?): Result<Unit> = notWired()

    override suspend fun prepareTapCamera(): Result<Unit> = Result.success(Unit)

    override suspend fun flyToTapTarget(target: GeoPoint): Result<Unit> = Result.success(Unit)

    /**
     * The params are discarded, so they have no effect on a later uploadAndStartInspection call.
     */
    override fun setInspectionFlightParams(params: InspectionFlightParams) = Unit

    override suspend fun uploadAndStartInspection(route: List<PhotoWaypoint>): Result<Unit> = Result.success(Unit)

    override suspend fun takePhotoNow(): Result<Unit> = Result.success(Unit)
    /**
     * Always reports 87 percent, whatever commands came before.
     */
    override suspend fun getBatteryPercent(): Result<Int> = Result.success(87)
    override suspend fun pauseMission(): Result<Unit> = notWired()
    /**
     * Fails the same way as the calls above, even when nextPole is null.
     */
    override suspend fun goToNextApproximatePole(nextPole: Pole?): Result<Unit> = notWired()
    override suspend fun sendVerticalVelocityForSeconds(verticalVelocityMs: Double, seconds: Double): Result<Unit> = Result.success(Unit)
    override suspend fun startAutoTakeoffToHover2m(): Result<Unit> = Result.success(Unit)
    override suspend fun startAutoLanding(): Result<Unit> = Result.success(Unit)
    override suspend fun setSafeHomeFromCurrentPosition(): Result<Unit> = Result.success(Unit)
    override suspend fun sendGroundVelocityForSeconds(northVelocityMs: Double, eastVelocityMs: Double, seconds: Double): Result<Unit> = Result.success(Unit)
    override suspend fun sendRawGroundControlForSeconds(pitchCommandMs: Double, rollCommandMs: Double, seconds: Double): Result<Unit> = Result.success(Unit)
    /**
     * Returns plain text rather than a Result, so this call cannot signal failure.
     */
    override suspend fun getSafeHomeText(): String = "safe home: stub"
    override suspend fun returnToSafeHome(): Result<Unit> = Result.success(Unit)
    override suspend fun stopHoverHold(): Result<Unit> = Result.success(Unit)
    override suspend fun startHoverHold(): Result<Unit> = Result.success(Unit)
    override suspend fun enableAppControl(): Result<Unit> = Result.success(Unit)
    override suspend fun sendHoverCommand(): Result<Unit> = Result.success(Unit)
    override suspend fun abortAutonomousMotionToHover(): Result<Unit> = Result.success(Unit)
    override suspend fun disableAppControl(): Result<Unit> = Result.success(Unit)

    /**
     * The type parameter T lets one failure helper serve both the Result<Unit> and
     * Result<DroneState> returns.
     */
    private fun <T> notWired(): Result<T> =
        Result.failure(NotImplementedError("Connect this class to DJI MSDK V5 for Matrice 4E before field use."))

}
