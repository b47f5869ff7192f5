package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.safety.SafetyMonitor

internal suspend fun MainActivity.runAutoTakeoffHover() {
    // Jauns lidojums: atceļ veco S2/pole-trigger sesiju.
    disarmManualPoleAutoStartSession("pacelšanās sākta")

    // Saglabā sākotnējo mājas pozīciju un atiestata Safety Monitor,
    // lai tas darbojas tikai no šī brīža, ne no iepriekšējā lidojuma.
    val droneState = gateway.getDroneState().getOrNull()
    SafetyMonitor.reset()
    // If the state read fails, the home position keeps its previous-flight value, and takeoff
    // still goes ahead.
    if (droneState != null) {
        lastHomePosition = droneState.position
    }

    val result = gateway.startAutoTakeoffToHover2m()

    // Both outcomes collapse into one string, so the log, route preview and camera overlay always
    // show the same takeoff result.
    val message = result.fold(
        onSuccess = {
            playMissionCompleteBeep()

            updateInspectionStatusPanel(
                title = "PACELŠANĀS PABEIGTA",
                details = "Pacēlies. Izvēlies stabu, uz kuru lidot.\n" +
                        "Spied S2 — LIDOT STABU.",
                positionMode = latestRtkHealthSnapshot?.positionMode
            )

            "APP CONTROL: pacelšanās līdz ~7 m pabeigta, hover hold aktīvs"
        },
        onFailure = { error ->
            val errorText = error.message ?: "Pacelšanās neizdevās"

            updateInspectionStatusPanel(
                title = "PACELŠANĀS KĻŪDA",
                details = errorText,
                positionMode = latestRtkHealthSnapshot?.positionMode
            )

            "APP CONTROL TAKEOFF ERROR: ${error.message}"
        }
    )

    append(message)
    routePreviewView.setFlightStatus(message)
    updateCameraInfoOverlay(message)
}
