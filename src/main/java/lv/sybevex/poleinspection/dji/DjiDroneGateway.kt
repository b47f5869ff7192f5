/*
 * Defines the contract between inspection logic and the drone: suspend commands report outcomes
 * through Result, while snapshot properties and callback setters expose telemetry and events.
 * Connection, control, landing and route-upload commands are abstract and must be implemented. AI,
 * RTK-decision, point-navigation and safety-decision operations default to failing with
 * UnsupportedOperationException. Optional snapshots default to null, so a minimal implementation
 * supplies only the abstract members.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.FlightSafetyEvent
import lv.sybevex.poleinspection.model.FlightSafetyOperatorDecision
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.InspectionProgressSnapshot
import lv.sybevex.poleinspection.model.InspectionRuntimeEvent
import lv.sybevex.poleinspection.model.PerceptionSafetySnapshot
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.PoleGroundMeasurement
import lv.sybevex.poleinspection.model.PoleHeightMeasurement
import lv.sybevex.poleinspection.model.PoleLengthMeasurementSource
import lv.sybevex.poleinspection.model.RtkHealthSnapshot

interface DjiDroneGateway {
    /**
     * Every snapshot property defaults to null, so an implementation that does not override it
     * reports no data at all.
     */
    val perceptionSafetySnapshot: PerceptionSafetySnapshot?
        get() = null
    val rtkHealthSnapshot: RtkHealthSnapshot?
        get() = null
    val lastPoleHeightMeasurement: PoleHeightMeasurement?
        get() = null
    val lastPoleGroundMeasurement: PoleGroundMeasurement?
        get() = null
    val inspectionProgressSnapshot: InspectionProgressSnapshot?
        get() = null
    /**
     * Defaults to a fixed reason code instead of null, so the default yields a non-empty block
     * reason when an implementation does not track manual operator state.
     */
    val manualOperatorFlightControlBlockReason: String
        get() = "MANUAL_OPERATOR_STATE_UNAVAILABLE"

    /**
     * These non-suspend setters and commands default to empty bodies: on an implementation that
     * does not override them, registered callbacks are never invoked and the calls do nothing.
     */
    fun setPerceptionSafetyCallback(callback: ((PerceptionSafetySnapshot) -> Unit)?) {}

    fun setFlightSafetyEventCallback(callback: ((FlightSafetyEvent) -> Unit)?) {}

    fun setInspectionRuntimeEventCallback(callback: ((InspectionRuntimeEvent) -> Unit)?) {}

    fun setInspectionFlightParams(params: InspectionFlightParams) {}

    fun setRtkHealthCallback(callback: ((RtkHealthSnapshot?) -> Unit)?) {}

    fun markCurrentInspectionPointManualPhotoCaptured() {}

    /**
     * These abstract suspend commands have no default, so every implementation must supply them,
     * wrapping outcomes in Result.
     */
    suspend fun connectAndRegister(): Result<Unit>
    suspend fun setSafeHomeFromCurrentPosition(): Result<Unit>
    suspend fun getSafeHomeText(): String

    suspend fun enableAppControl(): Result<Unit>
    suspend fun disableAppControl(): Result<Unit>

    suspend fun getDroneState(): Result<DroneState>
    suspend fun getBatteryPercent(): Result<Int?>

    suspend fun startAutoTakeoffToHover2m(): Result<Unit>
    suspend fun startHoverHold(): Result<Unit>
    suspend fun stopHoverHold(): Result<Unit>
    suspend fun sendHoverCommand(): Result<Unit>

    /**
     * Velocities are in metres per second along north and east, applied for the given number of
     * seconds.
     */
    suspend fun sendGroundVelocityForSeconds(
        northVelocityMs: Double,
        eastVelocityMs: Double,
        seconds: Double,
    ): Result<Unit>

    suspend fun sendRawGroundControlForSeconds(
        pitchCommandMs: Double,
        rollCommandMs: Double,
        seconds: Double,
    ): Result<Unit>

    /**
     * Optional AI capabilities default to Result.failure wrapping UnsupportedOperationException,
     * so callers can recognise an unsupported feature by the exception type instead of handling a
     * thrown error.
     */
    suspend fun prepareAiWireFollow(
        pole: Pole,
        transitAltitudeM: Double,
        expectedBearingDeg: Double,
    ): Result<Unit> = Result.failure(UnsupportedOperationException("AI wire-follow preparation is not supported"))

    suspend fun prepareAiNadirCamera(): Result<Unit> =
        Result.failure(UnsupportedOperationException("AI NADIR preparation is not supported"))

    /**
     * Besides the three velocity components, yaw rate and duration, this also carries the
     * remaining distance and an optional target label; the default ignores all of them and fails.
     */
    suspend fun sendAiVelocityPulse(
        northVelocityMs: Double,
        eastVelocityMs: Double,
        verticalVelocityMs: Double,
        yawRateDegS: Double,
        seconds: Double,
        remainingDistanceM: Double,
        targetLabel: String?,
    ): Result<Unit> = Result.failure(UnsupportedOperationException("AI velocity pulses are not supported"))

    suspend fun holdAiHover(): Result<Unit> =
        Result.failure(UnsupportedOperationException("AI hover hold is not supported"))

    suspend fun startAutoLanding(): Result<Unit>
    suspend fun returnToSafeHome(): Result<Unit>
    suspend fun pauseMission(): Result<Unit>
    suspend fun abortAutonomousMotionToHover(): Result<Unit>

    suspend fun flyToTapTarget(target: GeoPoint): Result<Unit>
    suspend fun prepareTapCamera(): Result<Unit>
    suspend fun startAiVideoCapture(): Result<AiVideoCameraStatus> =
        Result.failure(UnsupportedOperationException("AI video capture is not supported"))
    suspend fun stopAiVideoCapture(): Result<AiVideoCameraStatus> =
        Result.failure(UnsupportedOperationException("AI video capture is not supported"))

    /**
     * Unlike the start and stop calls, the default does not fail: it returns a status with
     * recording false and every other field null.
     */
    fun getAiVideoCameraStatus(): AiVideoCameraStatus =
        AiVideoCameraStatus(
            recording = false,
            recordingTimeSeconds = null,
            cameraMode = null,
            cameraSource = null,
            zoomRatio = null,
            storageSummary = null,
        )

    suspend fun flyToApproximatePole(pole: Pole, transitAltitudeOverrideM: Double? = null): Result<Unit>
    suspend fun sendVerticalVelocityForSeconds(
        verticalVelocityMs: Double,
        seconds: Double,
    ): Result<Unit>
    /**
     * The default succeeds with a fallback measurement: the given pole-top altitude passes through
     * unchanged, effective pole length is 10.0 m with source FALLBACK_10M, zero valid samples and
     * every measured value null.
     */
    suspend fun measurePoleGroundAtCurrentHover(
        poleTopAltRelativeM: Double?,
    ): Result<PoleGroundMeasurement> = Result.success(
        PoleGroundMeasurement(
            aglM = null,
            droneRelativeAltitudeM = null,
            groundAltRelativeM = null,
            poleTopAltRelativeM = poleTopAltRelativeM,
            measuredPoleLengthM = null,
            effectivePoleLengthM = 10.0,
            source = PoleLengthMeasurementSource.FALLBACK_10M,
            validSampleCount = 0,
            sampleSpreadM = null,
            reason = "Gateway neatbalsta downward AGL mērījumu",
        ),
    )

    suspend fun uploadAndStartInspection(route: List<PhotoWaypoint>): Result<Unit>
    /**
     * RTK loss and recovery decisions, point navigation and safety decisions default to
     * unsupported failures, so implementations lacking them fail these calls rather than silently
     * ignoring them.
     */
    suspend fun setInspectionRtkLossDecision(waitForRtk: Boolean): Result<Unit> =
        Result.failure(UnsupportedOperationException("Inspection RTK loss decision is not supported"))
    suspend fun setInspectionRtkRecoveryDecision(
        resumeAutomatically: Boolean,
    ): Result<Unit> =
        Result.failure(UnsupportedOperationException("Inspection RTK recovery decision is not supported"))
    suspend fun requestNextInspectionPoint(skipCurrent: Boolean): Result<Unit> =
        Result.failure(UnsupportedOperationException("Inspection next-point control is not supported"))
    suspend fun requestPreviousInspectionPoint(): Result<Unit> =
        Result.failure(UnsupportedOperationException("Inspection previous-point control is not supported"))
    suspend fun setFlightSafetyDecision(decision: FlightSafetyOperatorDecision): Result<Unit> =
        Result.failure(UnsupportedOperationException("Flight safety operator decision is not supported"))
    suspend fun takePhotoNow(): Result<Unit>
    /**
     * nextPole is nullable, so implementations must handle a call with no next pole.
     */
    suspend fun goToNextApproximatePole(nextPole: Pole?): Result<Unit>
}
