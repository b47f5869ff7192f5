/*
 * Sends the operator's continue-to-target decision through the gateway. A failure logs the error
 * and beeps, while a success refreshes the inspection status panel.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.FlightSafetyOperatorDecision

internal suspend fun flightSafetyContinue(activity: MainActivity) {
    activity.gateway.setFlightSafetyDecision(FlightSafetyOperatorDecision.CONTINUE_TO_TARGET).onFailure { error ->
        activity.append("FLIGHT SAFETY CONTINUE ERROR: ${error.message}")
        activity.playErrorBeep()
    }.onSuccess {
        // The panel keeps the last known RTK position mode, which is null until a health snapshot
        // exists.
        activity.updateInspectionStatusPanel(
            title = "PIESARDZĪGI TURPINĀM",
            details = "Operatora atļauts īslaicīgs mēģinājums turpināt uz aktīvo mērķi ar ierobežotu ātrumu. DJI BRAKE paliek aktīvs.",
            positionMode = activity.latestRtkHealthSnapshot?.positionMode
        )
    }
}
