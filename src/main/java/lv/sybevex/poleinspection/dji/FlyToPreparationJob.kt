package lv.sybevex.poleinspection.dji

import kotlin.jvm.internal.Ref

internal suspend fun DjiMsdkGateway.flyToPreparationJob(
        flyToPreparationResult: Ref.ObjectRef<Pair<Result<Unit>, Result<Unit>>>
    ) {
        // Rotate the gimbal first, then prepare the manual view
        val point1 = rotateGimbalPitch(-45.0)
        val point2 = prepareToPointManualView()

        // Both results are stored without throwing, so the caller decides how to handle each
        // failure.
        flyToPreparationResult.element = point1 to point2
    }
