/*
 * Sends the drone back to its safe home: cancels any automatic mission and manual pole auto-start
 * session, asks the gateway to return, then shows the same outcome message in the log, flight
 * status and camera overlay.
 */
package lv.sybevex.poleinspection.ui

internal class ReturnHomeAction(
    private val activity: MainActivity
) {
    suspend fun execute() {
        activity.cancelAutomaticMissionRun("RTH sākts")
        activity.disarmManualPoleAutoStartSession("RTH sākts")

        val result = activity.gateway.returnToSafeHome()

        val message = result.exceptionOrNull()?.let { error ->
            "APP CONTROL RETURN HOME ERROR: ${error.message}"
        } ?: "APP CONTROL: returned to safe home, hover hold active"

        activity.append(message)
        activity.routePreviewView.setFlightStatus(message)
        activity.updateCameraInfoOverlay(message)
    }
}
