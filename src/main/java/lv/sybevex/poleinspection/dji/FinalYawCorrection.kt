package lv.sybevex.poleinspection.dji

import kotlin.math.abs
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.ResolvedInspectionShot

/**
 * Final yaw correction before capture. The aircraft is only rotated when the
 * yaw error exceeds the larger of the configured correction threshold and the
 * effective tolerance.
 */

internal suspend fun DjiMsdkGateway.finalYawCorrection(
    tuning: InspectionFlightParams,
    effectiveFinalYawToleranceDeg: Double,
    yawErrorDeg: Double,
    resolvedShot: ResolvedInspectionShot
): Result<Unit> {
    val finalYawThreshold = maxOf(
        tuning.inspectionFinalYawCorrectionThresholdDeg,
        effectiveFinalYawToleranceDeg
    )
    // An error exactly equal to the threshold is accepted, and -3° and +3° count alike.
    return if (abs(yawErrorDeg) > finalYawThreshold) {
        // Rotates to the shot's absolute yaw using the tolerance, not the larger threshold.
        rotateAircraftYawTo(resolvedShot.yawDeg, effectiveFinalYawToleranceDeg)
    } else {
        Result.success(Unit)
    }
}
