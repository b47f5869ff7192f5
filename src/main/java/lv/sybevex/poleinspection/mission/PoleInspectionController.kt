/*
 * Drives a pole-by-pole inspection mission. It keeps the loaded pole list with a cursor, the
 * confirmed center for the current pole and optional route-shaping overrides, and hands flight
 * actions to the gateway. A pole's center is set either from the current hover (a gateway state
 * read) or from a caller-supplied state; both are checked by the validator. A top altitude may
 * then be attached, and the planner builds the photo route from that center. Loading, selecting or
 * advancing to another pole clears the center and length estimate. Every method that reads
 * currentPole needs a non-empty list from loadMission first.
 */
package lv.sybevex.poleinspection.mission

import lv.sybevex.poleinspection.dji.DjiDroneGateway
import lv.sybevex.poleinspection.model.ConfirmedPoleCenter
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.RtkStatus
import lv.sybevex.poleinspection.model.SafetyLimits
import lv.sybevex.poleinspection.util.GeoUtils

/**
 * When no planner is passed, the default planner is built from the same limits that the validator
 * uses.
 */
class PoleInspectionController(
    private val gateway: DjiDroneGateway,
    private val limits: SafetyLimits = SafetyLimits(),
    private val planner: PoleRoutePlanner = PoleRoutePlanner(limits)
) {
    private val validator = SafetyValidator(limits)
    private var poles: List<Pole> = emptyList()
    /**
     * Cursor into poles. Advancing only happens after hasNextPole, and selection only assigns a
     * found index, so it stays within 0..lastIndex once poles is non-empty.
     */
    private var index = 0
    /**
     * Null until a center is set for the current pole. Route preview and both top-altitude setters
     * fail while it is null.
     */
    private var confirmedCenter: ConfirmedPoleCenter? = null
    /**
     * Copied into each newly stored center, so a length entered before setting the center is not
     * lost.
     */
    private var estimatedPoleLengthM: Double? = null
    /**
     * A null override lets the planner use its own value. None of these overrides is reset by
     * loadMission or by a pole change.
     */
    private var closeRadiusOverrideM: Double? = null
    private var farRadiusOverrideM: Double? = null
    private var sideFrameHeightOverrideM: Double? = null
    private var nadirFrameWidthOverrideM: Double? = null
    private var bottomFrameHeightOverrideM: Double? = null
    private var topTargetDownCorrectionOverrideM: Double? = null
    private var bottomTargetUpCorrectionOverrideM: Double? = null

    fun setInspectionRadiiOverride(innerM: Double?, outerM: Double?) {
        // The radii are clamped independently. For example, inner 100 becomes 80, and outer 5
        // becomes minInspectionRadiusM when that is larger.
        closeRadiusOverrideM = innerM?.coerceIn(limits.minInspectionRadiusM, 80.0)
        farRadiusOverrideM = outerM?.coerceIn(limits.minInspectionRadiusM, 120.0)
    }

    fun setCameraFrameOverrides(sideFrameHeightM: Double?, nadirFrameWidthM: Double?, bottomFrameHeightM: Double? = null, topTargetDownCorrectionM: Double? = null, bottomTargetUpCorrectionM: Double? = null) {
        // Frame sizes are floored at 1 m, so 0.4 becomes 1.0. The trailing parameters default to
        // null, so omitting them clears any earlier override.
        sideFrameHeightOverrideM = sideFrameHeightM?.coerceAtLeast(1.0)
        bottomFrameHeightOverrideM = bottomFrameHeightM?.coerceAtLeast(1.0)
        nadirFrameWidthOverrideM = nadirFrameWidthM?.coerceAtLeast(1.0)
        topTargetDownCorrectionOverrideM = topTargetDownCorrectionM?.coerceIn(-20.0, 20.0)
        bottomTargetUpCorrectionOverrideM = bottomTargetUpCorrectionM?.coerceIn(-20.0, 20.0)
    }

    fun currentConfirmedCenter(): ConfirmedPoleCenter? = confirmedCenter

    fun setEstimatedPoleLength(poleLengthM: Double?) {
        // NaN, infinite, zero and negative lengths all become null, which clears the estimate.
        val safeLength = poleLengthM?.takeIf { it.isFinite() && it > 0.0 }
        estimatedPoleLengthM = safeLength
        // Also patches the stored center so that a route previewed afterwards sees the new length.
        confirmedCenter = confirmedCenter?.copy(estimatedPoleLengthM = safeLength)
    }

    /**
     * The RNG distance is taken as measured straight down from the drone, so top = drone altitude
     * − distance. For example, altitude 35.0 and RNG 12.4 give a top of 22.6. rngTargetAltM
     * appears only in the error text.
     */
    fun setPoleTopFromRng(dronePosition: GeoPoint, rngDistanceM: Double, rngTargetAltM: Double? = null): Result<Double> {
        val pole = confirmedCenter ?: return Result.failure(IllegalStateException("Vispirms nospied Set pole center."))
        if (!rngDistanceM.isFinite() || rngDistanceM < 1.0) {
            return Result.failure(IllegalStateException("RNG distance nav derīgs: ${"%.2f".format(rngDistanceM)} m. Minimālais pieņemtais attālums ir 1.0 m."))
        }
        val horizontalOffsetM = GeoUtils.distanceMeters(pole.center, dronePosition)
        // The drone must be within 2 m horizontally of the stored center for the downward reading
        // to hit the pole top.
        if (horizontalOffsetM > 2.0) {
            return Result.failure(IllegalStateException("NADIR RNG režīmā dronam jābūt virs staba centra. Horizontālā nobīde=${"%.2f".format(horizontalOffsetM)} m"))
        }
        val droneAltM = dronePosition.altM
        if (!droneAltM.isFinite()) {
            return Result.failure(IllegalStateException("Drona relatīvais ALT nav derīgs: $droneAltM"))
        }
        // Because rngDistanceM is at least 1 here, a finite result lies at least 1 m below the
        // drone.
        val poleTopAltM = droneAltM - rngDistanceM
        if (!poleTopAltM.isFinite() || poleTopAltM > droneAltM) {
            return Result.failure(IllegalStateException("Aprēķinātais staba tops nav derīgs: ${"%.2f".format(poleTopAltM)} m. droneAltRel=${"%.2f".format(droneAltM)} m, rng=${"%.2f".format(rngDistanceM)} m, targetASLraw=${rngTargetAltM?.let { "%.2f".format(it) } ?: "nav"}"))
        }
        confirmedCenter = pole.copy(estimatedPoleTopAltM = poleTopAltM)
        return Result.success(poleTopAltM)
    }

    /**
     * Uses the altitude saved with the center, not the drone's current altitude. For example, a
     * center altitude of 30 and a planned 5 m above the pole give a top of 25.
     */
    fun setPoleTopFromPlannedHeight(plannedHeightAbovePoleM: Double): Result<Double> {
        val pole = confirmedCenter ?: return Result.failure(IllegalStateException("Vispirms jāsaglabā staba X-Y centrs."))
        // Accepts heights only in the range (0, 20] metres.
        if (!plannedHeightAbovePoleM.isFinite() || plannedHeightAbovePoleM <= 0.0 || plannedHeightAbovePoleM > 20.0) {
            return Result.failure(IllegalArgumentException("Plānotais augstums virs staba nav derīgs: $plannedHeightAbovePoleM m"))
        }
        val droneAltM = pole.center.altM
        if (!droneAltM.isFinite()) {
            return Result.failure(IllegalStateException("Drona relatīvais ALT nav derīgs: $droneAltM"))
        }
        val poleTopAltM = droneAltM - plannedHeightAbovePoleM
        if (!poleTopAltM.isFinite() || poleTopAltM > droneAltM) {
            return Result.failure(IllegalStateException("Aprēķinātais staba tops nav derīgs: ${"%.2f".format(poleTopAltM)} m"))
        }
        confirmedCenter = pole.copy(estimatedPoleTopAltM = poleTopAltM)
        return Result.success(poleTopAltM)
    }

    /**
     * An empty list throws IllegalArgumentException from require rather than returning a failure.
     */
    fun loadMission(poles: List<Pole>) {
        require(poles.isNotEmpty()) { "Pole list cannot be empty" }
        this.poles = poles
        index = 0
        confirmedCenter = null
        estimatedPoleLengthM = null
    }

    fun selectPoleById(poleId: String): Result<Pole> {
        if (poles.isEmpty()) return Result.failure(IllegalStateException("Nav ielādētu stabu."))
        val normalizedId = poleId.trim()
        if (normalizedId.isEmpty()) return Result.failure(IllegalArgumentException("Ievadi staba ID."))
        // Matching trims and ignores case on both sides. With duplicate IDs, the first match wins.
        val selectedIndex = poles.indexOfFirst { it.id.trim().equals(normalizedId, ignoreCase = true) }
        if (selectedIndex == -1) return Result.failure(IllegalArgumentException("Stabs ar ID \"$normalizedId\" nav atrasts."))
        index = selectedIndex
        confirmedCenter = null
        estimatedPoleLengthM = null
        return Result.success(currentPole())
    }

    /**
     * On the last pole, the index stays put, but the center and length are still cleared.
     */
    fun markCurrentPoleCompletedAndAdvance(): Result<String> {
        if (poles.isEmpty()) return Result.failure(IllegalStateException("Nav ielādētu stabu."))
        val completedPoleId = currentPole().id
        if (!hasNextPole()) {
            confirmedCenter = null
            estimatedPoleLengthM = null
            return Result.success("Stabs $completedPoleId pabeigts. Tas bija pēdējais stabs.")
        }
        index += 1
        confirmedCenter = null
        estimatedPoleLengthM = null
        // Index 2 of 5 poles is shown as "(3/5)", a 1-based position.
        return Result.success("Stabs $completedPoleId pabeigts. Nākamais aktīvais stabs: ${currentPole().id} (${index + 1}/${poles.size})")
    }

    fun missionStatusText(): String {
        if (poles.isEmpty()) return "Nav ielādētu stabu."
        return "Aktīvais stabs: ${currentPole().id} (${index + 1}/${poles.size})"
    }

    /**
     * Throws IndexOutOfBoundsException when no mission is loaded.
     */
    fun currentPole(): Pole = poles[index]
    /**
     * False for a single-pole list and for an empty list, where lastIndex is −1.
     */
    fun hasNextPole(): Boolean = index < poles.lastIndex

    suspend fun startOrContinueToApproximatePole(): Result<String> {
        val pole = currentPole()
        return gateway.flyToApproximatePole(pole).map {
            "Aizlidoju uz aptuveno stabu ${pole.id}. Operators koriģē hover pozīciju."
        }
    }

    suspend fun setPoleCenterFromCurrentHover(): Result<ConfirmedPoleCenter> {
        // A failed state read or failed validation returns early, leaving any earlier center
        // untouched.
        val state = gateway.getDroneState().getOrElse { return Result.failure(it) }
        validator.validateSetCenter(state).onFailure { return Result.failure(it) }
        // The source tag records both how the center was obtained and the RTK quality at that
        // moment.
        val source = when (state.rtkStatus) {
            RtkStatus.FIX -> "operator_hover_rtk_fix"
            RtkStatus.FLOAT -> "operator_hover_rtk_float"
            RtkStatus.SINGLE -> "operator_hover_single_gnss"
            RtkStatus.NONE -> "operator_hover_fc_gnss"
        }
        val pole = currentPole()
        val measuredCenter = ConfirmedPoleCenter(
            poleId = pole.id,
            center = state.position,
            source = source,
            rtkStatus = state.rtkStatus,
            horizontalAccuracyM = state.horizontalAccuracyM,
            estimatedPoleLengthM = estimatedPoleLengthM
        )
        confirmedCenter = measuredCenter
        return Result.success(measuredCenter)
    }

    /**
     * Not suspending, because the caller supplies the state. allowWithoutRtk is passed straight to
     * the validator.
     */
    fun setPoleCenterFromManualNadirTrigger(state: DroneState, allowWithoutRtk: Boolean = false): Result<ConfirmedPoleCenter> {
        validator.validateManualNadirTriggerCenter(state, allowWithoutRtk).onFailure { return Result.failure(it) }
        val source = when (state.rtkStatus) {
            RtkStatus.FIX -> "auto_manual_nadir_rng_rtk_fix"
            RtkStatus.FLOAT -> "auto_manual_nadir_rng_rtk_float"
            RtkStatus.SINGLE -> "auto_manual_nadir_rng_single_gnss"
            RtkStatus.NONE -> "auto_manual_nadir_rng_fc_gnss"
        }
        val pole = currentPole()
        val storedCenter = ConfirmedPoleCenter(
            poleId = pole.id,
            center = state.position,
            source = source,
            rtkStatus = state.rtkStatus,
            horizontalAccuracyM = state.horizontalAccuracyM,
            estimatedPoleLengthM = estimatedPoleLengthM
        )
        confirmedCenter = storedCenter
        return Result.success(storedCenter)
    }

    /**
     * runCatching turns exceptions thrown by the planner into a failed Result.
     */
    fun previewInspectionRoute(): Result<List<PhotoWaypoint>> {
        val center = confirmedCenter ?: return Result.failure(IllegalStateException("Vispirms nospied Set pole center."))
        val pole = currentPole()
        return runCatching {
            planner.createInspectionRoute(pole, center, closeRadiusOverrideM, farRadiusOverrideM, sideFrameHeightOverrideM, nadirFrameWidthOverrideM, bottomFrameHeightOverrideM, topTargetDownCorrectionOverrideM, bottomTargetUpCorrectionOverrideM)
        }
    }

    /**
     * On the last pole, success returns without clearing the center. Otherwise the index advances
     * and the state is cleared before the gateway flies on, so a failed flight still leaves the
     * next pole active.
     */
    suspend fun runInspectionAndAdvance(): Result<String> {
        val route = previewInspectionRoute().getOrElse { return Result.failure(it) }
        gateway.uploadAndStartInspection(route).onFailure { return Result.failure(it) }

        if (!hasNextPole()) {
            return Result.success("Pēdējais stabs pabeigts. Misija noslēgta.")
        }
        index += 1
        confirmedCenter = null
        estimatedPoleLengthM = null
        return gateway.goToNextApproximatePole(currentPole())
            .map { "Stabs pabeigts. Aizlidoju uz nākamo aptuveno stabu ${currentPole().id}." }
    }

    /**
     * Pausing goes straight to the gateway and does not change the cursor or the stored center.
     */
    suspend fun emergencyPause() = gateway.pauseMission()
}
