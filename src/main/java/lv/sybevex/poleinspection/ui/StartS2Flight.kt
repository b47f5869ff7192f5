/*
 * Flies to a pole's approximate position at the selected transit altitude and, on arrival, ends
 * app control. The gateway calls run in order: flyToApproximatePole, stopHoverHold, then
 * disableAppControl. A hover-hold stop failure is only logged and does not block
 * disableAppControl. The manual pole auto-start session is disarmed before the flight and armed
 * again only once disableAppControl succeeds. Approach monitoring stays on from the start until a
 * successful handoff, an expected abort or a general error turns it off.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.FlightSafetyManualControlException
import lv.sybevex.poleinspection.model.Pole

internal suspend fun MainActivity.startS2Flight(
    pole: Pole,
    targetDistanceM: Double,
    selectedTransitAltitudeM: Double,
    selectedModeText: String
) {
    routePreviewView.setMissionPoles(currentPoles, selectedPoleId = pole.id)
    // Distance is formatted to whole metres and altitude to one decimal place, so 37.46 and 25.04
    // appear as 37 m and 25.0 m; targetDistanceM is used only in this message.
    append(
        "APP CONTROL: FlyTo approx pole ${pole.id}, " +
                "lat=${pole.approx.lat}, lon=${pole.approx.lon}, " +
                "distance=${"%.0f".format(targetDistanceM)} m, " +
                "S2 transitAlt=${"%.1f".format(selectedTransitAltitudeM)} m, mode=$selectedModeText"
    )

    // The session is disarmed for the app-controlled leg, and automatic next-pole transit is
    // switched off before the gateway call.
    disarmManualPoleAutoStartSession("S2 pārlidojums uz stabu")
    setApproachPoleMonitoringMode(true)
    setAutomaticNextPoleTransitActive(false)
    gateway.flyToApproximatePole(pole, selectedTransitAltitudeM).fold(
        onSuccess = {
            playArrivedBeep()
            append("FLYTO ${pole.id}: punkts sasniegts, nododam vadību pultij")

            gateway.stopHoverHold().fold(
                onSuccess = {
                    append("FLYTO ${pole.id}: hover hold apturēts")
                },
                onFailure = { error ->
                    append("FLYTO ${pole.id} WARNING: hover hold stop: ${error.message}")
                }
            )

            gateway.disableAppControl().fold(
                onSuccess = {
                    armManualPoleAutoStartSession("S2 stabs ${pole.id} sasniegts")
                    val azimuth = "%.1f".format(pole.lineAzimuthDeg)
                    val manualStatus = "AIZLIDOTS: ${pole.id} | mērķa azimuts=$azimuth° | MANUĀLĀ VADĪBA AKTĪVA | pārbaudi NADIR / WIDE indikatorus"

                    append(manualStatus)
                    routePreviewView.setFlightStatus(manualStatus)
                    updateInspectionStatusPanel(

                        title = "STABS SASNIEGTS — PABEIGTS",
                        details = "Manuālā kontrole ir aktīva. Veic precīzu pielidošanu pie staba manuāli.\nStandarts: novieto dronu apmēram 2 m virs staba.",
                        positionMode = latestRtkHealthSnapshot?.positionMode

                    )

                    updateCameraInfoOverlay(manualStatus)
                    setApproachPoleMonitoringMode(false)
                },
                onFailure = { error ->
                    val message =
                        "FLYTO ${pole.id} WARNING: manuālo vadību neizdevās ieslēgt: ${error.message}"
                    append(message)
                    routePreviewView.setFlightStatus(message)
                    updateCameraInfoOverlay(message)
                    playErrorBeep()
                }
            )
        },
        onFailure = { error ->
            if (autoMissionApproachAbortExpected) {
                // The flag is cleared here so that a later, unexpected failure is not treated as a
                // deliberate abort; this path plays no error beep.
                autoMissionApproachAbortExpected = false
                setApproachPoleMonitoringMode(false)

                val hoverMessage = "AUTO HANDOFF: S2 pārlidojums apzināti apturēts hover režīmā"
                append(hoverMessage)
                routePreviewView.setFlightStatus(hoverMessage)
                updateCameraInfoOverlay(hoverMessage)
                return@fold
            }

            if (error is FlightSafetyManualControlException) {
                // A fixed text is used when the exception has no message.
                val safetyMessage = "FLYTO SAFETY: ${error.message ?: "operators pārņēma vadību"}"
                append(safetyMessage)
                routePreviewView.setFlightStatus(safetyMessage)

                updateInspectionStatusPanel(
                    title = "MANUĀLĀ VADĪBA — SAFETY HOLD",
                    details = safetyMessage,
                    positionMode = latestRtkHealthSnapshot?.positionMode
                )
                // Unlike the general error path below, this path leaves approach monitoring on,
                // does not update the camera overlay and plays no beep.
                return@fold
            }

            setApproachPoleMonitoringMode(false)
            val message = "APP CONTROL FLYTO APPROX ERROR: ${error.message}"
            append(message)
            routePreviewView.setFlightStatus(message)
            updateCameraInfoOverlay(message)
            playErrorBeep()
        }
    )
}
