/*
 * Runs the first autofocus attempt under a timeout, or succeeds at once when the existing focus is
 * reused.
 */
package lv.sybevex.poleinspection.dji

import kotlinx.coroutines.withTimeoutOrNull
import lv.sybevex.poleinspection.model.FastInspectionTestTuning
import lv.sybevex.poleinspection.model.InspectionFlightParams

/**
 * First focus attempt, limited to 2 s; succeeds at once when the existing focus is reused.
 */
internal suspend fun DjiMsdkGateway.focusJob(
    reuseAf: Boolean,
    label: String,
    cameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams
): Result<Unit> = if (reuseAf) {
    Result.success(Unit)
} else {
    // withTimeoutOrNull cancels the attempt and yields null once AF_TIMEOUT_MS passes; this limit
    // does not come from the tuning argument.
    val focusJobResult = withTimeoutOrNull(FastInspectionTestTuning.AF_TIMEOUT_MS) {
        focusJobAttemptOne(cameraSetup, tuning, label)
    }
    when (focusJobResult) {
        // A timeout becomes a labeled IllegalStateException failure, while a finished attempt's
        // Result passes through unchanged.
        null -> Result.failure(IllegalStateException("$label: AF TRY 1 timeout"))
        else -> focusJobResult
    }
}
