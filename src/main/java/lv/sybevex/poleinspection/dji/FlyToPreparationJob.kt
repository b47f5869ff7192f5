package lv.sybevex.poleinspection.dji

import kotlin.jvm.internal.Ref

internal suspend fun DjiMsdkGateway.flyToPreparationJob(
        flyToPreparationResult: Ref.ObjectRef<Pair<Result<Unit>, Result<Unit>>>
    ) {
        // Rotate the gimbal first, then prepare the manual view
        val gimbalResult = rotateGimbalPitch(-45.0)
        val cameraResult = prepareToPointManualView()

        // Both results are stored without throwing, so the caller decides how to handle each
        // failure.
        flyToPreparationResult.element = gimbalResult to cameraResult
    }
