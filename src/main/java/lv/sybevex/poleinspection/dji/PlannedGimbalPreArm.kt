package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.PhotoWaypoint

/**
 * Rotates the gimbal to the planned waypoint's pitch ahead of the shot.
 */

internal suspend fun DjiMsdkGateway.plannedGimbalPreArm(waypoint: PhotoWaypoint): Result<Unit> {
    // A failed rotation is returned to the caller as is, without retry.
    return rotateGimbalPitch(waypoint.gimbalPitchDeg)
}
