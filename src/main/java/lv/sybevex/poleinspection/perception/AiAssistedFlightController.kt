/*
 * Flies a drone through three AI-assisted phases, each run as one coroutine on a private scope:
 * following an overhead line corridor to a pole, centring over the pole with a downward camera,
 * and measuring clearance from a two-frame vertical baseline before descending. Every launcher
 * goes through startExclusive, which allows only one motion job at a time; on any failure other
 * than cancellation it hovers, releases app control and reports ABORTED. Each loop reads drone
 * state from the gateway and requires RTK FIX, reads perception snapshots from the provider
 * lambdas, and sends short velocity pulses. Every transition is published through setStatus to
 * onStatus and the logger. activate must come first, the height phase needs the CENTERED state
 * left by a successful centring, and deactivate or requestStop cancel the job and hover.
 */
package lv.sybevex.poleinspection.perception

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lv.sybevex.poleinspection.dji.DjiDroneGateway
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.RtkStatus

class AiAssistedFlightController(
    private val gateway: DjiDroneGateway,
    private val snapshotProvider: () -> PerceptionSnapshot?,
    private val frameProvider: () -> PerceptionAnalysisFrame?,
    private val onStatus: (AiFlightStatus) -> Unit,
    private val onCentered: (DroneState) -> Unit,
    private val logger: (String) -> Unit,
    private val wireConfig: AiWireFollowConfig = AiWireFollowConfig(),
    private val centerConfig: AiCenteringConfig = AiCenteringConfig(),
    private val heightConfig: AiHeightConfig = AiHeightConfig(),
) : AutoCloseable {

    /**
     * The SupervisorJob keeps one failed motion coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val heightEstimator = PhotogrammetricHeightEstimator()
    /**
     * Guards every read-and-replace of motionJob, so two launches cannot both see it as idle.
     */
    private val lock = Any()

    /**
     * Every motion loop checks this flag on each pass, so clearing it makes a running loop throw
     * CancellationException on its next iteration.
     */
    @Volatile
    private var active: Boolean = false

    /**
     * Holds the last state given to setStatus; startHeightToClearance reads it to require
     * CENTERED.
     */
    @Volatile
    private var state: AiFlightState = AiFlightState.OFF

    /**
     * Holds the single motion coroutine; it is swapped or cleared only inside synchronized(lock).
     */
    private var motionJob: Job? = null

    /**
     * Set by startWireFollow and used as the default pole id in later statuses, so centring and
     * height reports carry it; deactivate clears it.
     */
    @Volatile
    private var targetPole: Pole? = null

    val isActive: Boolean get() = active
    /**
     * True only while a launched motion job exists and has not completed or been cancelled.
     */
    val isMotionRunning: Boolean get() = motionJob?.isActive == true

    fun currentState(): AiFlightState = state

    /**
     * Only enables launching and reports READY; no motion command is sent here.
     */
    fun activate() {
        active = true
        setStatus(AiFlightState.READY, "AI gatavs — kustība sākas tikai pēc pogas")
    }

    fun deactivate() {
        active = false
        // The job is taken and cleared under the lock, so a concurrent startExclusive sees no
        // running job and may launch a new one.
        val activeJob = synchronized(lock) {
            motionJob.also { motionJob = null }
        }
        activeJob?.cancel()
        // Hover and release run on a fresh coroutine even when no job was running, and OFF is
        // reported only after both steps have been tried.
        scope.launch {
            safeHoverAndRelease("AI OFF")
            targetPole = null
            setStatus(AiFlightState.OFF, "AI OFF — esošais lidojums")
        }
    }

    fun requestStop(keepAiEnabled: Boolean = true) {
        // Cancels the job the same way as deactivate, but decides afterwards whether the AI stays
        // enabled.
        val activeJob = synchronized(lock) {
            motionJob.also { motionJob = null }
        }
        activeJob?.cancel()
        scope.launch {
            setStatus(AiFlightState.ABORTING, "AI STOP — apturam kustību")
            safeHoverAndRelease("AI STOP")
            // The flag is read after the hover, so a deactivate that runs in the meantime also
            // ends here in OFF.
            if (!keepAiEnabled || !active) {
                active = false
                setStatus(AiFlightState.OFF, "AI OFF — esošais lidojums")
                return@launch
            }
            setStatus(AiFlightState.ABORTED, "AI STOP — hover, AI paliek ieslēgts")
            // Keeps ABORTED visible for 350 ms; READY is reported only if AI is still active by
            // then.
            delay(350L)
            if (active) {
                setStatus(AiFlightState.READY, "AI gatavs")
            }
        }
    }

    //  Autonomous-flight launchers

    fun startWireFollow(pole: Pole, transitAltitudeM: Double): Result<Unit> =
        startExclusive("UZ STABU") {
            // This check runs inside the launched coroutine, so an inactive controller still gets
            // success back, and the failure shows up as a hover plus ABORTED status.
            requireActive()
            // Recorded before flying, so the statuses of the later centring and height phases
            // carry this pole's id.
            targetPole = pole
            runWireFollow(pole, transitAltitudeM)
        }

    fun startCentering(): Result<Unit> =
        startExclusive("CENTRS") {
            requireActive()
            runCentering()
        }

    fun startHeightToClearance(): Result<Unit> =
        startExclusive("AUGSTUMS") {
            requireActive()
            // A failed check throws inside the job and takes the same hover-and-ABORTED path as
            // any other failure.
            check(state == AiFlightState.CENTERED) {
                "AI AUGSTUMS pieejams tikai pēc sekmīga CENTRS"
            }
            runHeightMeasurementAndDescent()
        }

    /**
     * Returns failure only when another job is still active. A finished job left in motionJob does
     * not block a new launch.
     */
    private fun startExclusive(
        label: String,
        block: suspend () -> Unit,
    ): Result<Unit> {
        synchronized(lock) {
            val running = motionJob
            if (running != null && running.isActive) {
                return Result.failure(IllegalStateException("AI kustība jau darbojas: ${state.name}"))
            }
            // The body runs on a Default thread, but its finally block must take the same lock, so
            // it cannot clear motionJob until this assignment has completed.
            motionJob = scope.launch {
                try {
                    block()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that the hover and ABORTED path is skipped;
                    // deactivate and requestStop do their own hovering.
                    throw e
                } catch (e: Throwable) {
                    safeHoverAndRelease(label)
                    setStatus(AiFlightState.ABORTED, "AI $label apturēts: ${e.message}")
                } finally {
                    synchronized(lock) {
                        // Only clears the field if it still refers to this job, so it does not
                        // remove a newer job launched after a stop.
                        if (motionJob === coroutineContext[Job]) motionJob = null
                    }
                }
            }
        }
        return Result.success(Unit)
    }

    //  Wire follower

    private suspend fun runWireFollow(pole: Pole, transitAltitudeM: Double) {
        // Reported before any gateway call, so a failure in the preparation still follows a
        // visible PREPARING_WIRE state.
        setStatus(AiFlightState.PREPARING_WIRE, "AI UZ STABU: sagatavojam WIDE/-45°", pole.id)
        // The start position must have FIX because it becomes the origin for all along-track
        // progress.
        val startState = requireRtkFix(gateway.getDroneState().getOrThrow(), "UZ STABU start")
        val plannedDistanceM = distanceMeters(startState.position, pole.approx)
        // Segments shorter than 4 m or longer than the configured maximum are refused before any
        // camera or motion command. For example, a pole 3.2 m away fails here.
        if (plannedDistanceM !in 4.0..wireConfig.maximumSegmentDistanceM) {
            throw IllegalStateException("AI posma garums ${"%.1f".format(plannedDistanceM)} m nav atļauts")
        }
        val targetBearingDeg = bearingDeg(startState.position, pole.approx)
        // The pole's line azimuth is turned into a direction that points towards the pole. For
        // example, with azimuth 10° and target bearing 200°, the reverse direction 190° is chosen.
        val lineBearingDeg = chooseDirectedLineBearing(pole.lineAzimuthDeg, targetBearingDeg)
        gateway.prepareAiWireFollow(pole, transitAltitudeM, lineBearingDeg).getOrThrow()
        // Starting at the current time makes the wire-lost timeout count from the start of
        // following.
        var lastWireSeenMs = System.currentTimeMillis()
        val origin = startState.position
        setStatus(
            AiFlightState.FOLLOWING_WIRE,
            "AI seko vadu XY koridoram; KML tikai virziens/posma garums",
            pole.id,
            plannedRemainingM = plannedDistanceM,
        )
        // Starts at -1 so the first snapshot is never treated as a repeat.
        var lastFrameSequence = -1L
        var stableWireFrames = 0
        var arrivalPoleFrames = 0
        var lastWireCenter: Float? = null
        var lastWireAngle: Float? = null

        while (true) {
            if (!scope.isActive || !active) {
                throw CancellationException("AI UZ STABU atcelts")
            }
            val droneState = requireRtkFix(gateway.getDroneState().getOrThrow(), "UZ STABU")
            // Remaining distance counts only progress along the chosen bearing, so sideways drift
            // does not shorten it. For example, planned 60 m minus 45 m along the line leaves 15
            // m.
            val remainingM = plannedDistanceM - alongTrackMeters(origin, droneState.position, lineBearingDeg)
            // Negative remaining values are allowed down to the overshoot margin; going past that
            // aborts the run.
            if (remainingM < -wireConfig.maximumAlongTrackOvershootM) {
                throw IllegalStateException("AI pārsniedza plānoto posma garumu par ${"%.1f".format(-remainingM)} m")
            }
            val snapshot = requireFreshSnapshot("UZ STABU")
            // A repeated frame gets no new command; the loop polls again after 40 ms.
            if (snapshot.frameSequence == lastFrameSequence) {
                delay(40L)
                continue
            }
            lastFrameSequence = snapshot.frameSequence
            val wireCenter = snapshot.wireCenterXNormalized
            val wireAngle = snapshot.wireAngleDeg
            val wireVisible = snapshot.wireConfidence >= wireConfig.minimumWireConfidence &&
                wireCenter != null && wireAngle != null
            // A frame counts towards stability only if it agrees with the previously accepted wire.
            val wireConsistent = wireVisible &&
                (lastWireCenter == null || abs(wireCenter!! - lastWireCenter) <= 0.1f) &&
                (lastWireAngle == null ||
                    lineAngleDifferenceDeg(wireAngle!!.toDouble(), lastWireAngle.toDouble()) <= 12.0)
            // The counter grows only across consecutive consistent frames; any visible or
            // invisible mismatch restarts it at zero.
            if (wireConsistent) {
                stableWireFrames++
                lastWireSeenMs = System.currentTimeMillis()
            } else {
                stableWireFrames = 0
            }
            // The reference moves to any visible frame, even an inconsistent one. If the centre
            // jumps from 0.3 to 0.5, that frame resets the count, and the next frame at 0.5 starts
            // counting again.
            if (wireVisible) {
                lastWireCenter = wireCenter
                lastWireAngle = wireAngle
            }
            // The timeout runs from the last consistent frame, so a wire that is visible but keeps
            // jumping still times out.
            if (System.currentTimeMillis() - lastWireSeenMs > wireConfig.wireLostTimeoutMs) {
                throw IllegalStateException("Vadu koridors pazudis ilgāk par 2.2 s")
            }

            // The pole counts as ahead only when it is confident enough and its X centre lies
            // within 0.26..0.74 of the image width.
            val poleAhead = snapshot.poleConfidence >= wireConfig.minimumPoleConfidence &&
                snapshot.poleCenterXNormalized?.let { abs(it - 0.5f) <= 0.24f } == true
            // Arrival frames accumulate only inside the pole-search distance, and one miss resets
            // them.
            arrivalPoleFrames = if (remainingM <= wireConfig.poleSearchRemainingM && poleAhead) {
                arrivalPoleFrames + 1
            } else {
                0
            }

            // Arrival is checked before wire stability and centring, so the run can finish even on
            // a frame where the wires are unstable.
            if (remainingM <= wireConfig.arrivalAlongTrackRemainingM &&
                arrivalPoleFrames >= wireConfig.requiredArrivalPoleFrames
            ) {
                // Hover first, then switch to NADIR; returning here ends the job normally with the
                // state ARRIVED_HOVER.
                gateway.holdAiHover().getOrThrow()
                gateway.prepareAiNadirCamera().getOrThrow()
                setStatus(
                    AiFlightState.ARRIVED_HOVER,
                    "AI UZ STABU: kandidāts sasniegts; hover + NADIR",
                    pole.id,
                    wireConfidence = snapshot.wireConfidence,
                    wireCenterError = wireCenter?.let { it - 0.5f },
                    poleConfidence = snapshot.poleConfidence,
                    plannedRemainingM = max(0.0, remainingM),
                )
                return
            }

            // Until enough consistent frames have been seen, the drone is held in hover and
            // rechecked every 120 ms.
            if (stableWireFrames < wireConfig.requiredStableWireFrames) {
                gateway.holdAiHover().getOrThrow()
                setStatus(
                    AiFlightState.FOLLOWING_WIRE,
                    "AI gaida stabilus vadus $stableWireFrames/${wireConfig.requiredStableWireFrames}",
                    pole.id,
                    wireConfidence = snapshot.wireConfidence,
                    wireCenterError = wireCenter?.let { it - 0.5f },
                    poleConfidence = snapshot.poleConfidence,
                    plannedRemainingM = max(0.0, remainingM),
                )
                delay(120L)
                continue
            }

            // The !! holds when requiredStableWireFrames is at least one, because any
            // non-consistent frame resets the counter. A positive error means the wire is right of
            // the image centre.
            val lateralError = wireCenter!! - 0.5f
            // A corridor too far off centre is not chased; the drone hovers and waits for it to
            // come back within the limit.
            if (abs(lateralError) > wireConfig.maximumLateralImageError) {
                gateway.holdAiHover().getOrThrow()
                setStatus(
                    AiFlightState.FOLLOWING_WIRE,
                    "AI gaida: vadu koridors pārāk tālu no centra",
                    pole.id,
                    wireConfidence = snapshot.wireConfidence,
                    wireCenterError = lateralError,
                    poleConfidence = snapshot.poleConfidence,
                    plannedRemainingM = max(0.0, remainingM),
                )
                delay(120L)
                continue
            }

            // Slow down in two steps as the pole approaches.
            val forwardMs = if (remainingM > 25.0) {
                wireConfig.maxForwardSpeedMs
            } else if (remainingM > 12.0) {
                min(0.45, wireConfig.maxForwardSpeedMs)
            } else {
                wireConfig.nearPoleSpeedMs
            }
            // Sideways speed is proportional to the image error and clamped. For example, an error
            // of 0.1 with gain 1.5 gives 0.15 m/s to the right.
            val rightMs = (lateralError * wireConfig.lateralGainMs).coerceIn(
                -wireConfig.maxLateralSpeedMs,
                wireConfig.maxLateralSpeedMs,
            )
            // The body-frame command is rotated by the line bearing rather than the drone's yaw,
            // so forward stays along the line even while the heading is still turning.
            val (northMs, eastMs) = forwardAndRightToNorthEast(lineBearingDeg, forwardMs, rightMs)
            // Yaw is steered toward the line at 0.55 °/s per degree of error. A 30° error would
            // give 16.5, which is clamped to 12 °/s.
            val yawRateDegS = (shortestHeadingErrorDeg(droneState.yawDeg, lineBearingDeg) * 0.55)
                .coerceIn(-12.0, 12.0)
            // Vertical speed is zero, so altitude holds. The remaining distance is passed floored
            // at 0.1 m, so it never goes to zero or below.
            gateway.sendAiVelocityPulse(
                northMs,
                eastMs,
                0.0,
                yawRateDegS,
                wireConfig.pulseSeconds,
                max(0.1, remainingM),
                "AI vadi → ${pole.id}",
            ).getOrThrow()
            setStatus(
                AiFlightState.FOLLOWING_WIRE,
                "AI virs vadiem: f=${"%.2f".format(forwardMs)} m/s, sāns=${"%.2f".format(rightMs)} m/s",
                pole.id,
                wireConfidence = snapshot.wireConfidence,
                wireCenterError = lateralError,
                poleConfidence = snapshot.poleConfidence,
                plannedRemainingM = max(0.0, remainingM),
            )
        }
    }

    //  NADIR centering

    private suspend fun runCentering() {
        // The camera is switched to NADIR before reading state, so the snapshots used below come
        // from the downward view.
        gateway.prepareAiNadirCamera().getOrThrow()
        // The start position anchors the total-correction limit checked on every pass.
        val startState = requireRtkFix(gateway.getDroneState().getOrThrow(), "CENTRS start")
        val startedAtMs = System.currentTimeMillis()
        setStatus(AiFlightState.CENTERING_XY, "AI CENTRS: NADIR XY korekcija")
        var lastFrameSequence = -1L
        var stableFrames = 0

        while (true) {
            if (!scope.isActive || !active) {
                throw CancellationException("AI CENTRS atcelts")
            }
            // The timeout counts from the start of centring, not from the last good frame.
            if (System.currentTimeMillis() - startedAtMs > centerConfig.timeoutMs) {
                throw IllegalStateException("AI CENTRS timeout")
            }
            val droneState = requireRtkFix(gateway.getDroneState().getOrThrow(), "CENTRS")
            // Compares straight-line distance from the start, so many small pulses cannot add up
            // beyond the limit.
            if (distanceMeters(startState.position, droneState.position) > centerConfig.maximumTotalCorrectionM) {
                throw IllegalStateException("AI CENTRS pārsniedza ${centerConfig.maximumTotalCorrectionM} m korekciju")
            }
            val snapshot = requireFreshSnapshot("CENTRS")
            if (snapshot.frameSequence == lastFrameSequence) {
                delay(40L)
                continue
            }
            lastFrameSequence = snapshot.frameSequence
            val poleCenterX = snapshot.poleCenterXNormalized
            val poleCenterY = snapshot.poleCenterYNormalized
            // A missing centre or low confidence resets stability and holds hover instead of
            // steering on a guess.
            if (poleCenterX == null || poleCenterY == null ||
                snapshot.poleCenterConfidence < centerConfig.minimumPoleCenterConfidence
            ) {
                stableFrames = 0
                gateway.holdAiHover().getOrThrow()
                setStatus(
                    AiFlightState.CENTERING_XY,
                    "AI CENTRS: gaida stabilu staba centru",
                    targetPole?.id,
                    poleConfidence = snapshot.poleCenterConfidence,
                )
                delay(120L)
                continue
            }
            val errorX = poleCenterX - 0.5f
            val errorY = poleCenterY - 0.5f
            // Both axes must be within the target error on the same frame. For example, with a
            // target of 0.03, errors of 0.02 and 0.04 reset the count.
            if (abs(errorX) <= centerConfig.targetImageError && abs(errorY) <= centerConfig.targetImageError) {
                stableFrames++
            } else {
                stableFrames = 0
            }
            // After hovering, a fresh state with FIX is passed to onCentered. The CENTERED state
            // set here is what unlocks startHeightToClearance.
            if (stableFrames >= centerConfig.requiredStableFrames) {
                gateway.holdAiHover().getOrThrow()
                val finalState = requireRtkFix(gateway.getDroneState().getOrThrow(), "CENTRS gala")
                setStatus(
                    AiFlightState.CENTERED,
                    "AI CENTRS: XY nofiksēts",
                    targetPole?.id,
                    poleConfidence = snapshot.poleCenterConfidence,
                    poleCenterErrorX = errorX,
                    poleCenterErrorY = errorY,
                )
                onCentered(finalState)
                return
            }
            val speedLimit = centerConfig.maxBodySpeedMs
            // Right speed follows X error and forward speed follows negated Y error, each clamped
            // to maxBodySpeedMs.
            val rightMs = (errorX * centerConfig.correctionGainMs).coerceIn(-speedLimit, speedLimit)
            // Image Y grows downwards, so a positive Y error means the pole is behind.
            val forwardMs = (-errorY * centerConfig.correctionGainMs).coerceIn(-speedLimit, speedLimit)
            // Rotated by the current yaw, so the commanded body axes follow the aircraft heading.
            val (northMs, eastMs) = forwardAndRightToNorthEast(droneState.yawDeg, forwardMs, rightMs)
            gateway.sendAiVelocityPulse(
                northMs,
                eastMs,
                0.0,
                0.0,
                centerConfig.pulseSeconds,
                max(0.05, hypot(errorX.toDouble(), errorY.toDouble())),
                "AI CENTRS",
            ).getOrThrow()
            setStatus(
                AiFlightState.CENTERING_XY,
                "AI CENTRS: dx=${"%.3f".format(errorX)}, dy=${"%.3f".format(errorY)}",
                targetPole?.id,
                poleConfidence = snapshot.poleCenterConfidence,
                poleCenterErrorX = errorX,
                poleCenterErrorY = errorY,
            )
        }
    }

    //  Two-frame height measurement and descent

    private suspend fun runHeightMeasurementAndDescent() {
        gateway.prepareAiNadirCamera().getOrThrow()
        // The base altitude is the reference for both the climb target and the measured baseline.
        val baseState = requireRtkFix(gateway.getDroneState().getOrThrow(), "AUGSTUMS start")
        // The first snapshot must show a confident pole centre, and the paired analysis frame must
        // be at most 1 s old.
        val firstSnapshot = requireCenteredSnapshot("AUGSTUMS pirms bāzes")
        val firstFrame = requireFreshFrame("AUGSTUMS pirms bāzes")
        // The climb target is the base altitude plus the configured baseline. For example, 10.0 m
        // + 1.0 m gives 11.0 m.
        val baselineTargetAltM = baseState.position.altM + heightConfig.baselineUpM
        setStatus(
            AiFlightState.MEASURING_HEIGHT_BASELINE,
            "AI AUGSTUMS: saglabāts 1. kadrs; paceļamies ${heightConfig.baselineUpM} m",
            targetPole?.id,
            poleConfidence = firstSnapshot.poleCenterConfidence,
        )
        // If AI is switched off, the loop ends with CancellationException, like the descent loop.
        while (true) {
            if (!scope.isActive || !active) throw CancellationException("AI AUGSTUMS atcelts")
            val remainingUpM = baselineTargetAltM -
                requireRtkFix(gateway.getDroneState().getOrThrow(), "AUGSTUMS bāze").position.altM
            // Climbing stops once the remaining distance is within tolerance, so a small
            // undershoot is accepted.
            if (remainingUpM <= heightConfig.altitudeToleranceM) break
            gateway.sendAiVelocityPulse(
                0.0,
                0.0,
                heightConfig.verticalSpeedMs,
                0.0,
                heightConfig.pulseSeconds,
                remainingUpM,
                "AI AUGSTUMS bāze",
            ).getOrThrow()
        }
        gateway.holdAiHover().getOrThrow()
        // Holds hover for 900 ms before the second capture.
        delay(900L)

        val secondState = requireRtkFix(gateway.getDroneState().getOrThrow(), "AUGSTUMS 2. kadrs")
        val secondSnapshot = requireCenteredSnapshot("AUGSTUMS 2. kadrs")
        val secondFrame = requireFreshFrame("AUGSTUMS 2. kadrs")
        // The baseline is measured from the two RTK altitudes rather than taken from the commanded
        // climb, and it must lie within 0.7..1.3 m.
        val actualBaselineM = secondState.position.altM - baseState.position.altM
        if (actualBaselineM !in 0.7..1.3) {
            throw IllegalStateException(
                "Fotogrammetrijas faktiskā bāze ${"%.2f".format(actualBaselineM)} m nav derīga"
            )
        }
        setStatus(
            AiFlightState.MEASURING_HEIGHT_SHIFT,
            "AI AUGSTUMS: aprēķinām divu kadru mērogu",
            targetPole?.id,
            poleConfidence = secondSnapshot.poleCenterConfidence,
        )
        // The estimator receives both analysis frames and the measured baseline; an estimator
        // failure aborts through getOrThrow.
        val estimate = heightEstimator.estimate(firstFrame, secondFrame, actualBaselineM).getOrThrow()
        if (estimate.confidence < heightConfig.minimumEstimatorConfidence) {
            throw IllegalStateException(
                "Fotogrammetrijas confidence ${"%.2f".format(estimate.confidence)} < " +
                    "%.2f".format(heightConfig.minimumEstimatorConfidence)
            )
        }
        if (estimate.distanceAfterM !in heightConfig.minimumDistanceM..heightConfig.maximumDistanceM) {
            throw IllegalStateException(
                "Aprēķinātais attālums ${"%.2f".format(estimate.distanceAfterM)} m nav derīgs"
            )
        }
        // Descent equals estimated distance minus target clearance. For example, 6.0 m − 2.5 m
        // gives 3.5 m, so the target altitude is the second altitude minus 3.5 m.
        val descentM = estimate.distanceAfterM - heightConfig.targetClearanceM
        // If the drone is already at or inside the clearance, it only hovers and reports success
        // without moving.
        if (descentM <= 0.0) {
            gateway.holdAiHover().getOrThrow()
            setStatus(
                AiFlightState.TARGET_CLEARANCE,
                "AI AUGSTUMS: jau ≤ ${heightConfig.targetClearanceM} m",
                targetPole?.id,
                estimatedClearanceM = estimate.distanceAfterM,
            )
            return
        }
        // A descent larger than the configured limit aborts before any downward pulse is sent.
        if (descentM > heightConfig.maximumDescentM) {
            throw IllegalStateException("AI nolaišanās ${"%.2f".format(descentM)} m pārsniedz limitu")
        }
        val targetAltM = secondState.position.altM - descentM
        val descentStartedAtMs = System.currentTimeMillis()
        setStatus(
            AiFlightState.DESCENDING,
            "AI AUGSTUMS: nolaižamies līdz 2.5 m; foto conf=${"%.2f".format(estimate.confidence)}",
            targetPole?.id,
            estimatedClearanceM = estimate.distanceAfterM,
        )
        while (true) {
            // The descent has its own timeout, counted from when descending starts.
            if (!scope.isActive || !active) throw CancellationException("AI AUGSTUMS atcelts")
            if (System.currentTimeMillis() - descentStartedAtMs > heightConfig.timeoutMs) {
                throw IllegalStateException("AI AUGSTUMS nolaišanās timeout")
            }
            val remainingDownM = requireRtkFix(gateway.getDroneState().getOrThrow(), "AUGSTUMS nolaišanās")
                .position.altM - targetAltM
            if (remainingDownM <= heightConfig.altitudeToleranceM) break
            // Every step needs a confident pole centre; requireCenteredSnapshot guarantees
            // non-null coordinates, so the !! below holds.
            val snapshot = requireCenteredSnapshot("AUGSTUMS nolaišanās")
            val errorX = snapshot.poleCenterXNormalized!! - 0.5f
            val errorY = snapshot.poleCenterYNormalized!! - 0.5f
            // If the pole drifts off centre during descent, the run aborts instead of correcting
            // in XY.
            if (abs(errorX) > heightConfig.maximumCenterError || abs(errorY) > heightConfig.maximumCenterError) {
                throw IllegalStateException(
                    "AI AUGSTUMS apturēts: XY centrs novirzījās dx=${"%.3f".format(errorX)}, " +
                        "dy=${"%.3f".format(errorY)}"
                )
            }
            gateway.sendAiVelocityPulse(
                0.0,
                0.0,
                -heightConfig.verticalSpeedMs,
                0.0,
                heightConfig.pulseSeconds,
                remainingDownM,
                "AI AUGSTUMS nolaišanās",
            ).getOrThrow()
            // The reported clearance adds the remaining descent to the target. For example, 2.5 m
            // + 1.2 m gives 3.7 m.
            setStatus(
                AiFlightState.DESCENDING,
                "AI AUGSTUMS: atlicis ${"%.2f".format(remainingDownM)} m",
                targetPole?.id,
                poleConfidence = snapshot.poleCenterConfidence,
                poleCenterErrorX = errorX,
                poleCenterErrorY = errorY,
                estimatedClearanceM = heightConfig.targetClearanceM + remainingDownM,
            )
        }
        // Reached only after the descent loop breaks within tolerance; the final state is
        // TARGET_CLEARANCE.
        gateway.holdAiHover().getOrThrow()
        setStatus(
            AiFlightState.TARGET_CLEARANCE,
            "AI AUGSTUMS: mērķis 2.5 m sasniegts; hover",
            targetPole?.id,
            estimatedClearanceM = heightConfig.targetClearanceM,
        )
    }

    //  Preconditions

    private fun requireActive() {
        if (!active) {
            throw IllegalStateException("Vispirms ieslēdz AI ON")
        }
    }

    /**
     * Returns the same state so it can wrap gateway reads inline.
     */
    private fun requireRtkFix(state: DroneState, label: String): DroneState {
        if (state.rtkStatus != RtkStatus.FIX) {
            throw IllegalStateException("$label: RTK nav FIX (${state.rtkStatus})")
        }
        return state
    }

    private fun requireFreshSnapshot(label: String): PerceptionSnapshot {
        val snapshot = snapshotProvider()
            ?: throw IllegalStateException("$label: AI kadrs nav pieejams")
        val ageMs = System.currentTimeMillis() - snapshot.timestampMs
        // Age must be non-negative and within the larger of the two configured limits, so a
        // snapshot with a future timestamp also fails.
        if (ageMs !in 0L..max(wireConfig.maximumFrameAgeMs, centerConfig.maximumFrameAgeMs)) {
            throw IllegalStateException("$label: AI kadrs novecojis ($ageMs ms)")
        }
        return snapshot
    }

    private fun requireCenteredSnapshot(label: String): PerceptionSnapshot {
        val snapshot = requireFreshSnapshot(label)
        if (snapshot.poleCenterXNormalized == null || snapshot.poleCenterYNormalized == null) {
            throw IllegalStateException("$label: staba centrs nav atrasts")
        }
        if (snapshot.poleCenterConfidence < centerConfig.minimumPoleCenterConfidence) {
            throw IllegalStateException(
                "$label: staba centra confidence ${"%.2f".format(snapshot.poleCenterConfidence)}"
            )
        }
        return snapshot
    }

    private fun requireFreshFrame(label: String): PerceptionAnalysisFrame {
        val frame = frameProvider()
            ?: throw IllegalStateException("$label: analīzes kadrs nav pieejams")
        val ageMs = System.currentTimeMillis() - frame.timestampMs
        // Analysis frames use a fixed 1000 ms age limit instead of a configured one.
        if (ageMs !in 0L..1_000L) {
            throw IllegalStateException("$label: analīzes kadrs novecojis ($ageMs ms)")
        }
        return frame
    }

    // Both steps are attempted regardless of failures so control is always released.
    private suspend fun safeHoverAndRelease(reason: String) {
        // Each step's exception is swallowed, so the second step and the log line still run.
        runCatching { gateway.abortAutonomousMotionToHover() }
        runCatching { gateway.disableAppControl() }
        logger("AI CONTROL: $reason — hover + APP CONTROL OFF")
    }

    /**
     * The state is written before onStatus runs, so callbacks see the new state through
     * currentState. The pole id defaults to targetPole at call time.
     */
    private fun setStatus(
        newState: AiFlightState,
        message: String,
        targetPoleId: String? = targetPole?.id,
        wireConfidence: Float? = null,
        wireCenterError: Float? = null,
        poleConfidence: Float? = null,
        poleCenterErrorX: Float? = null,
        poleCenterErrorY: Float? = null,
        plannedRemainingM: Double? = null,
        estimatedClearanceM: Double? = null,
    ) {
        state = newState
        val status = AiFlightStatus(
            newState,
            message,
            targetPoleId,
            wireConfidence,
            wireCenterError,
            poleConfidence,
            poleCenterErrorX,
            poleCenterErrorY,
            plannedRemainingM,
            estimatedClearanceM,
        )
        onStatus(status)
        logger("AI ${newState.name}: $message")
    }

    override fun close() {
        // After the scope is cancelled, later launches on it are cancelled before their bodies
        // run, so the controller cannot be reused.
        active = false
        motionJob?.cancel()
        scope.cancel()
    }

    companion object {
        /**
         * Mean Earth radius in metres, used by all the local flat-earth conversions.
         */
        private const val EARTH_RADIUS_M = 6_371_000.0

        // Equirectangular approximation, adequate for short segments.
        private fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
            // Scales the longitude difference by the cosine of the mean latitude. For example,
            // 0.001° of latitude is about 111.2 m.
            val lat1 = Math.toRadians(a.lat)
            val lat2 = Math.toRadians(b.lat)
            return hypot(
                Math.toRadians(b.lat - a.lat) * EARTH_RADIUS_M,
                Math.toRadians(b.lon - a.lon) * EARTH_RADIUS_M * cos((lat1 + lat2) / 2.0),
            )
        }

        private fun bearingDeg(from: GeoPoint, to: GeoPoint): Double {
            val lat1 = Math.toRadians(from.lat)
            val lat2 = Math.toRadians(to.lat)
            val deltaLon = Math.toRadians(to.lon - from.lon)
            // Gives the initial great-circle bearing, normalised to 0..360°. For example, a point
            // due east gives 90°.
            return normalizeHeading(
                Math.toDegrees(
                    atan2(
                        sin(deltaLon) * cos(lat2),
                        cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLon),
                    )
                )
            )
        }

        // Picks whichever direction of the (undirected) line points closer to the target.
        private fun chooseDirectedLineBearing(lineAzimuthDeg: Double, targetBearingDeg: Double): Double {
            // A NaN or infinite azimuth falls back to the direct bearing to the target.
            if (!lineAzimuthDeg.isFinite()) return targetBearingDeg
            val forward = normalizeHeading(lineAzimuthDeg)
            val reverse = normalizeHeading(lineAzimuthDeg + 180.0)
            // When both directions are equally close, the forward direction wins.
            return if (abs(shortestHeadingErrorDeg(targetBearingDeg, forward)) <=
                abs(shortestHeadingErrorDeg(targetBearingDeg, reverse))
            ) forward else reverse
        }

        private fun alongTrackMeters(origin: GeoPoint, point: GeoPoint, bearingDeg: Double): Double {
            val lat1 = Math.toRadians(origin.lat)
            val lat2 = Math.toRadians(point.lat)
            // Converts the offset to local north/east metres, as distanceMeters does, then
            // projects it onto the bearing's unit vector. At bearing 90°, 10 m east gives 10 and
            // 10 m north gives 0.
            val northM = Math.toRadians(point.lat - origin.lat) * EARTH_RADIUS_M
            val eastM = Math.toRadians(point.lon - origin.lon) * EARTH_RADIUS_M * cos((lat1 + lat2) / 2.0)
            val bearingRad = Math.toRadians(bearingDeg)
            return northM * cos(bearingRad) + eastM * sin(bearingRad)
        }

        private fun forwardAndRightToNorthEast(
            bearingDeg: Double,
            forwardMs: Double,
            rightMs: Double,
        ): Pair<Double, Double> {
            val bearingRad = Math.toRadians(bearingDeg)
            // Forward points along the bearing and right is 90° clockwise from it. At bearing 90°,
            // forward 1 gives (0, 1) and right 1 gives (−1, 0).
            return (cos(bearingRad) * forwardMs - sin(bearingRad) * rightMs) to
                (sin(bearingRad) * forwardMs + cos(bearingRad) * rightMs)
        }

        // Angle between two undirected lines, in 0..90 degrees.
        private fun lineAngleDifferenceDeg(firstDeg: Double, secondDeg: Double): Double {
            // For example, 170° and 10° differ by 160°, which folds to 20° because the lines are
            // undirected.
            val difference = abs(firstDeg - secondDeg) % 180.0
            return if (difference > 90.0) 180.0 - difference else difference
        }

        private fun shortestHeadingErrorDeg(currentDeg: Double, targetDeg: Double): Double {
            // Both headings are normalised first, then the difference is wrapped into −180..180.
            // From 350° to 10°, −340° becomes +20°.
            var difference = normalizeHeading(targetDeg) - normalizeHeading(currentDeg)
            while (difference > 180.0) difference -= 360.0
            while (difference < -180.0) difference += 360.0
            return difference
        }

        private fun normalizeHeading(value: Double): Double {
            // Kotlin's % keeps the sign of the dividend, so −30 gives −30 and is shifted to 330.
            val heading = value % 360.0
            return if (heading < 0.0) heading + 360.0 else heading
        }
    }
}
