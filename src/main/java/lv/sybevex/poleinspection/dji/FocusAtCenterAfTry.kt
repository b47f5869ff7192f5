/*
 * Runs one centre autofocus attempt, adding "AF TRY 1" to the log label and passing the camera
 * setup and tuning through unchanged.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.InspectionFlightParams

internal suspend fun DjiMsdkGateway.focusAtCenterAfTry(
    cameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams,
    runLabel: String,
): Result<Unit> {
    return focusInspectionCameraAtCenter(
        cameraSetup,
        tuning,
        "$runLabel AF TRY 1",
    )
}
