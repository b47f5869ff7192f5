/*
 * Announces the route's point count, then keeps the mission-running flag and sharpness mode on
 * only while the gateway uploads and starts the route, and passes the outcome to
 * handleInspectionCommandResult.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.PhotoWaypoint

internal suspend fun MainActivity.launchInspectionRouteFromUi(route: List<PhotoWaypoint>) {
    append("INSPECTION: startējam ${route.size} punktus")
    routePreviewView.setFlightStatus("INSPECTION: startējam ${route.size} punktus")
    updateCameraInfoOverlay("INSPECTION: startējam ${route.size} punktus")

    inspectionMissionRunning = true
    setInspectionSharpnessMode(true)
    val result = try {
        gateway.uploadAndStartInspection(route)
    } finally {
        inspectionMissionRunning = false
        setInspectionSharpnessMode(false)
        cameraReticleView.setMissionTarget(null, null)
    }

    handleInspectionCommandResult(
        result,
        route.size,
        "INSPECTION"
    )
}
