/*
 * Prepares camera auto-exposure for the configured lens with the tuned final settle delay, then
 * reports exposure as ready.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.InspectionFlightParams

/**
 * Exposure-ready flow is complete after prepare + settle have finished.
 */
internal suspend fun DjiMsdkGateway.exposureCompleted(
    cameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    label: String,
    tuning: InspectionFlightParams
): Boolean {
    prepareCameraAutoExposureForPhoto(
        lensType = cameraSetup.lensType,
        dbgPrefix = "$label EXP FALLBACK",
        settleMs = tuning.inspectionCameraFinalExposureSettleMs
    )
    // Always true, because the outcome of the preparation call is not checked.
    return true
}
