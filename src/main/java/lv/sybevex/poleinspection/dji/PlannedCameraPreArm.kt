package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.PhotoWaypoint

/**
 * Applies the planned waypoint's camera setup ahead of the shot, leaving the
 * zoom ratio at its default.
 */

internal suspend fun DjiMsdkGateway.plannedCameraPreArm(
    waypoint: PhotoWaypoint,
    tuning: InspectionFlightParams,
    label: String
): Result<DjiMsdkGateway.InspectionCameraSetup> =
    prepareInspectionCamera(
        cameraType = waypoint.cameraType,
        opticalFocalLengthMm = waypoint.opticalFocalLengthMm,
        params = tuning,
        label = "$label PRE-ARM"
    )
