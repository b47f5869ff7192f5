/*
 * Runs a -90 gimbal pitch and manual-view preparation in parallel, throwing the gimbal's failure
 * first, then the camera's.
 */
package lv.sybevex.poleinspection.dji

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun DjiMsdkGateway.prepareAiNadirCamera() {
    coroutineScope {
        val gimbal = async { rotateGimbalPitch(-90.0) }
        val camera = async { prepareToPointManualView() }
        gimbal.await().getOrThrow()
        camera.await().getOrThrow()
    }
}
