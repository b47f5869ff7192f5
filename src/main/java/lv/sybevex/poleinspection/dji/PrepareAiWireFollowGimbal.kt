/*
 * Tilts gimbal pitch to -45, returning that call's Result unchanged.
 */
package lv.sybevex.poleinspection.dji

internal suspend fun DjiMsdkGateway.prepareAiWireFollowGimbal(): Result<Unit> {
    return rotateGimbalPitch(-45.0)
}
