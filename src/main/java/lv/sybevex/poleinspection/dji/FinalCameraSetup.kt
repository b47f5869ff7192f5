package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.ResolvedInspectionShot

/**
 * Final camera setup before capture, using the resolved shot's camera type,
 * focal length and zoom ratio.
 */

internal suspend fun DjiMsdkGateway.finalCameraSetup(
    resolvedShot: ResolvedInspectionShot,
    tuning: InspectionFlightParams,
    label: String
): Result<DjiMsdkGateway.InspectionCameraSetup> =
    prepareInspectionCamera(
        cameraType = resolvedShot.cameraType,
        opticalFocalLengthMm = resolvedShot.opticalFocalLengthMm,
        targetZoomRatio = resolvedShot.zoomRatio,
        params = tuning,
        label = "$label FINAL"
    )
