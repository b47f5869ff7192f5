package lv.sybevex.poleinspection.dji

import kotlin.math.abs
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.ResolvedInspectionShot

/**
 * Final gimbal correction before capture. The gimbal is only rotated when the
 * current pitch is unknown or off by more than the larger of the configured
 * correction threshold and the effective tolerance.
 */

internal suspend fun DjiMsdkGateway.finalGimbalCorrection(
    tuning: InspectionFlightParams,
    effectiveFinalGimbalToleranceDeg: Double,
    currentGimbalPitchDeg: Double?,
    resolvedShot: ResolvedInspectionShot
): Result<Unit> {
    // Example: threshold 0.5° and tolerance 1.0° give 1.0°, so a 0.8° pitch error is left as is.
    val threshold = maxOf(
        tuning.inspectionFinalGimbalCorrectionThresholdDeg,
        effectiveFinalGimbalToleranceDeg
    )
    // An unknown pitch always triggers a rotation, because the error cannot be measured.
    val needsGimbalCorrection = currentGimbalPitchDeg == null ||
        abs(currentGimbalPitchDeg - resolvedShot.gimbalPitchDeg) > threshold
    return if (needsGimbalCorrection) {
        rotateGimbalPitch(resolvedShot.gimbalPitchDeg)
    } else {
        Result.success(Unit)
    }
}
