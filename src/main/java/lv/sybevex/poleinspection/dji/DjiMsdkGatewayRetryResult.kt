package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.InspectionFlightParams

/**
 * Second focus attempt at the center of the frame.
 */
internal suspend fun DjiMsdkGateway.retryResult(
    cameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams,
    label: String
): Result<Unit> =
    focusInspectionCameraAtCenter(
        setup = cameraSetup,
        tuning = tuning,
        dbgPrefix = "$label AF TRY 2"
    )
