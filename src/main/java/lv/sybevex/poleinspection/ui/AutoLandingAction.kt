/*
 * Starts automatic landing: stops any automatic mission and manual pole auto-start session first,
 * asks the gateway to land, then shows the outcome in both the log and the flight status.
 */
package lv.sybevex.poleinspection.ui

internal class AutoLandingAction(
    private val activity: MainActivity
) {
    suspend fun execute() {
        activity.cancelAutomaticMissionRun("auto landing sākts")
        activity.disarmManualPoleAutoStartSession("auto landing sākts")

        activity.routePreviewView.setFlightStatus(
            "LANDING: sākam auto landing"
        )

        val result = activity.gateway.startAutoLanding()

        // A failed Result yields the error text; success yields the started message.
        val message = result.exceptionOrNull()?.let { error ->
            "LANDING ERROR: ${error.message}"
        } ?: "LANDING: auto landing started"

        activity.append(message)

        activity.routePreviewView.setFlightStatus(
            message
        )
    }
}
