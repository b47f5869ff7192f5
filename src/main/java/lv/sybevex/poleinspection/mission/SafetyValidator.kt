/*
 * Checks a DroneState snapshot against the configured SafetyLimits before a pole center is
 * accepted, either normally or from a manual nadir trigger, and checks an inspection radius. Each
 * check returns Result.success(Unit) or a failure whose exception message names the value that
 * failed. Checks run in a fixed order and the first failure returns at once, so only one problem
 * is reported per call. The limits are the only state and are never changed, so the methods can be
 * called in any order.
 */
package lv.sybevex.poleinspection.mission

import kotlin.math.abs
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.RtkStatus
import lv.sybevex.poleinspection.model.SafetyLimits

class SafetyValidator(private val limits: SafetyLimits) {
    // Nadir nozīmē gimbal pitch -90°.
    fun validateSetCenter(state: DroneState): Result<Unit> {
        // The order is RTK status, horizontal accuracy, speed, then gimbal. Each failed check
        // returns at once, so a drone without FIX never reports its speed.
        if (limits.requireRtkFix && state.rtkStatus != RtkStatus.FIX) return Result.failure(IllegalStateException("RTK FIX nav pieejams: ${state.rtkStatus}"))
        // A null accuracy skips this check. The return inside let exits validateSetCenter itself,
        // because let is inline.
        state.horizontalAccuracyM?.let { if (it > limits.maxHorizontalAccuracyM) return Result.failure(IllegalStateException("Horizontālā precizitāte $it m pārsniedz ${limits.maxHorizontalAccuracyM} m")) }
        if (state.speedMs > limits.maxSpeedForSetCenterMs) return Result.failure(IllegalStateException("Drons vēl kustas: ${state.speedMs} m/s"))
        // A null pitch fails when nadir is required. With a tolerance of 3, pitch -88 gives abs(2)
        // and passes, while -80 gives abs(10) and fails.
        if (limits.requireNadirGimbal && (state.gimbalPitchDeg == null || abs(state.gimbalPitchDeg + 90.0) > limits.nadirToleranceDeg)) return Result.failure(IllegalStateException("Kamera nav nadirā: pitch=${state.gimbalPitchDeg}"))
        return Result.success(Unit)
    }

    // Ar allowWithoutRtk netiek prasīts ne RTK FIX, ne horizontālā precizitāte.
    // Ātrums šeit netiek pārbaudīts; gimbal nadir prasība paliek.
    fun validateManualNadirTriggerCenter(state: DroneState, allowWithoutRtk: Boolean = false): Result<Unit> {
        // Unlike validateSetCenter, this path ignores limits.requireRtkFix and decides only from
        // allowWithoutRtk.
        if (!allowWithoutRtk && state.rtkStatus != RtkStatus.FIX) return Result.failure(IllegalStateException("RTK FIX nav pieejams: ${state.rtkStatus}"))
        if (!allowWithoutRtk) {
            state.horizontalAccuracyM?.let { if (it > limits.maxHorizontalAccuracyM) return Result.failure(IllegalStateException("Horizontālā precizitāte $it m pārsniedz ${limits.maxHorizontalAccuracyM} m")) }
        }
        // This check is independent of allowWithoutRtk and is still gated by
        // limits.requireNadirGimbal.
        if (limits.requireNadirGimbal && (state.gimbalPitchDeg == null || abs(state.gimbalPitchDeg + 90.0) > limits.nadirToleranceDeg)) return Result.failure(IllegalStateException("Kamera nav nadirā: pitch=${state.gimbalPitchDeg}"))
        return Result.success(Unit)
    }

    /**
     * Only a strictly smaller radius fails. With a minimum of 5, a radius of 5.0 passes.
     */
    fun validateRadius(radiusM: Double): Result<Unit> = if (radiusM < limits.minInspectionRadiusM) Result.failure(IllegalArgumentException("Inspekcijas rādiuss ${radiusM} m ir mazāks par minimumu ${limits.minInspectionRadiusM} m")) else Result.success(Unit)
}
