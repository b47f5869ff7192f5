/*
 * Asks the gateway to fly back to the previous inspection point, shows the outcome in the log,
 * flight status and camera overlay, and beeps only on failure.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.requestPreviousPointAndReport() {
    val prevResult = gateway.requestPreviousInspectionPoint()
    val statusText = prevResult.fold(
        onSuccess = {
            "INSPECTION: lidojam uz iepriekšējo punktu; foto misija tiks izpildīta atkārtoti"
        },
        onFailure = { error ->
            "IEPRIEKŠĒJAIS PUNKTS ERROR: ${error.message}"
        }
    )
    append(statusText)
    routePreviewView.setFlightStatus(statusText)
    updateCameraInfoOverlay(statusText)
    if (prevResult.isFailure) playErrorBeep()
}
