/*
 * Runs camera auto-exposure preparation for a photo under a fixed timeout and reports whether it
 * finished in time.
 */
package lv.sybevex.poleinspection.dji

import kotlinx.coroutines.withTimeoutOrNull
import lv.sybevex.poleinspection.model.FastInspectionTestTuning
import lv.sybevex.poleinspection.model.InspectionFlightParams

internal suspend fun DjiMsdkGateway.runExposureWithTimeout(
    cameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    runLabel: String,
    tuning: InspectionFlightParams,
): Boolean =
    withTimeoutOrNull(FastInspectionTestTuning.EXPOSURE_TIMEOUT_MS) {
        prepareCameraAutoExposureForPhoto(
            cameraSetup.lensType,
            "$runLabel EXP PARALLEL",
            tuning.inspectionCameraFinalExposureSettleMs,
        )
        // Reaching this line means preparation completed. A timeout makes withTimeoutOrNull return
        // null, which is mapped to false.
        true
    } ?: false
