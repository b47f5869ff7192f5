/*
 * Switches the flight-safety decision to manual control and shows the safety-hold panel with the
 * latest RTK position mode, or logs and beeps on failure.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.FlightSafetyOperatorDecision

internal suspend fun MainActivity.requestManualControl() {
    gateway.setFlightSafetyDecision(FlightSafetyOperatorDecision.MANUAL_CONTROL).fold(
        onSuccess = {
            updateInspectionStatusPanel(
                "MANUĀLĀ VADĪBA — SAFETY HOLD",
                "Automātiskā kustība ir pauzēta. Operators vada dronu manuāli; perception monitorings paliek aktīvs.",
                latestRtkHealthSnapshot?.positionMode
            )
        },
        onFailure = {
            append("FLIGHT SAFETY MANUAL ERROR: ${it.message}")
            playErrorBeep()
        }
    )
}
