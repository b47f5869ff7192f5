/*
 * Saves the active pole's center from the drone's current hover, then on success logs it and
 * redraws the preview and large map; failures are only logged.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.setPoleCenterFromHover() {
    // Saglabā aktīvā staba centru no pašreizējās drona hover pozīcijas un atjauno karti.
    val result = controller.setPoleCenterFromCurrentHover()
    result.onSuccess { report ->
        lastConfirmedCenter = report.center
        append("AI CENTRS SAGLABĀTS: ${report.poleId} | RTK=${report.rtkStatus}")
        lastDronePosition = report.center
        // Heading 0.0 is passed, since no heading is read from the report.
        routePreviewView.setDroneTelemetry(report.center.lat, report.center.lon, report.center.altM, 0.0, report.rtkStatus.name)
        val pole = controller.currentPole()
        routePreviewView.setData(report.center, lastDronePosition, pole.approx, lastPreviewRoute, pole.lineAzimuthDeg)
        updateLargeMapIfOpen()
    }.onFailure {
        append("AI CENTRS SAGLABĀŠANA ERROR: ${it.message}")
    }
}
