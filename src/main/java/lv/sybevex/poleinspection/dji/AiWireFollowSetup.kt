/*
 * Prepares the aircraft for AI wire following by starting gimbal and camera setup concurrently
 * while altitude and yaw are adjusted toward the pole.
 */
package lv.sybevex.poleinspection.dji

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import lv.sybevex.poleinspection.model.Pole

internal suspend fun DjiMsdkGateway.aiWireFollowSetup(
    safeAltitudeM: Double,
    expectedBearingDeg: Double,
    pole: Pole,
): Result<Unit> =
    coroutineScope {
        val gimbalTask = async { aiWireFollowGimbalTask() }
        val cameraTask = async { aiWireFollowCameraTask() }
        val altitudeAndYawResult = adjustAiTransitAltitudeAndYaw(safeAltitudeM, expectedBearingDeg, pole.id)
        if (altitudeAndYawResult.isFailure) {
            // coroutineScope still waits for both async tasks to finish before this failure is
            // returned.
            return@coroutineScope altitudeAndYawResult
        }

        // getOrThrow turns a gimbal or camera failure into a thrown exception rather than a failed
        // Result.
        gimbalTask.await().getOrThrow()
        cameraTask.await().getOrThrow()
        Result.success(Unit)
    }
