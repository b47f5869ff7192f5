package lv.sybevex.poleinspection.dji

/**
 * Rotates the gimbal to the given target pitch.
 */

internal suspend fun DjiMsdkGateway.rotateToTargetPitch(targetPitchDeg: Double): Result<Unit> =
    rotateGimbalPitch(targetPitchDeg)
