/*
 * Saves the pole centre from the controller's current hover fix. On success it stores that centre
 * as both the last confirmed centre and the last drone position, then redraws the preview
 * telemetry and map with the current pole's approximate position, the last route and the line
 * azimuth.
 */
package lv.sybevex.poleinspection.ui

suspend fun MainActivity.setPoleCenterAction() {
    // On failure only the error is logged, and the stored positions and preview stay unchanged.
    controller.setPoleCenterFromCurrentHover().fold(
        onFailure = { e -> append("ERROR: ${e.message}") },
        onSuccess = { result ->
            lastConfirmedCenter = result.center
            lastDronePosition = result.center
            routePreviewView.setDroneTelemetry(
                lat = result.center.lat,
                lon = result.center.lon,
                altM = result.center.altM,
                headingDeg = 0.0,
                source = result.rtkStatus.name
            )
            val pole = controller.currentPole()
            routePreviewView.setData(
                center = result.center,
                drone = lastDronePosition,
                approx = pole.approx,
                route = lastPreviewRoute,
                lineAzimuthDeg = pole.lineAzimuthDeg
            )
            append(
                "Center saved for ${result.poleId}: ${result.center.lat}, ${result.center.lon}, alt=${result.center.altM}, " +
                    "RTK=${result.rtkStatus}, acc=${result.horizontalAccuracyM}"
            )
        }
    )
}
