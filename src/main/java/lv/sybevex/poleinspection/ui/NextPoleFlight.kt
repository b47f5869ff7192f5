/*
 * Flies the drone to the next pole's approximate position, then hands control back to the
 * operator. The flight is refused when the drone state cannot be read or when the pole is 1.5 km
 * or more away. On an automatic trigger, a transit altitude is also computed. Every outcome is
 * written to the log, the route preview status and the camera overlay. The flight call is wrapped
 * between approach-monitoring and auto-transit flags. Each failure kind resets those flags
 * differently, and only a full success re-arms the manual pole auto-start session.
 */
package lv.sybevex.poleinspection.ui

import androidx.appcompat.app.AlertDialog
import kotlin.math.max
import lv.sybevex.poleinspection.dji.FlightSafetyManualControlException
import lv.sybevex.poleinspection.model.Pole

internal suspend fun MainActivity.advanceToNextPoleFlight(
    nextPole: Pole,
    autoTriggered: Boolean
) {
    val stateResult = gateway.getDroneState()

    if (stateResult.isFailure) {
        val message = "NEXT FLY ATCELTS: nevar nolasīt drona pozīciju: ${stateResult.exceptionOrNull()?.message}"
        append(message)
        routePreviewView.setFlightStatus(message)
        updateCameraInfoOverlay(message)
        playErrorBeep()
        return
    }

    // A successful Result can still carry null, so this guard is separate from the failure check
    // above.
    val state = stateResult.getOrNull()
    if (state == null) {
        val message = "NEXT FLY ATCELTS: drona pozīcija nav pieejama"
        append(message)
        routePreviewView.setFlightStatus(message)
        updateCameraInfoOverlay(message)
        playErrorBeep()
        return
    }

    val distanceMeters = distanceMeters(
        state.position,
        nextPole.approx
    )

    // The limit is inclusive, so exactly 1500 m is blocked. For example, 1620 m shows as "1.62
    // km". The pole stays loaded, but no flight starts.
    if (distanceMeters >= 1500.0) {
        val distanceKm = distanceMeters / 1000.0
        val message =
            "NEXT FLY BLOĶĒTS: stabs ${nextPole.id} ir ${
                String.format("%.2f", distanceKm)
            } km attālumā"

        append(message)
        routePreviewView.setFlightStatus(message)
        updateCameraInfoOverlay(message)
        playErrorBeep()

        AlertDialog.Builder(this)
            .setTitle("Mērķis ir pārāk tālu")
            .setMessage(
                "Stabs: ${nextPole.id}\n" +
                        "Attālums: ${String.format("%.2f", distanceKm)} km\n" +
                        "Atļautais maksimums: 1.50 km\n\n" +
                        "Nākamais stabs ir ielādēts, bet lidojums netiks sākts."
            )
            .setPositiveButton("OK", null)
            .show()

        return
    }

    // Manual runs pass null and leave transit altitude to the gateway. For automatic runs, a
    // configured 150 m is clamped to 120, and a drone at 45 m then climbs to 120. A drone already
    // at 130 m keeps 130, because the result never goes below the current altitude.
    val transitAltitudeM = if (autoTriggered) {
        val safeMin = 10.0
        val safeMax = 120.0
        val configuredTransitAltitudeM = flightParams.safeTransitAltitudeM.coerceIn(safeMin, safeMax)
        max(state.position.altM, configuredTransitAltitudeM)
    } else {
        null
    }

    append(
        "NEXT FLY: lidojam uz ${nextPole.id} | " +
                "distance=${String.format("%.0f", distanceMeters)} m" +
                transitAltitudeM?.let { altitudeM ->
                    " | AUTO drošais ALT=${String.format("%.1f", altitudeM)} m"
                }.orEmpty()
    )

    val statusText = "NEXT FLY: lidojam uz ${nextPole.id} | distance=${String.format("%.0f", distanceMeters)} m" +
            (transitAltitudeM?.let {
                " | AUTO drošais ALT=${String.format("%.1f", it)} m"
            } ?: "")

    routePreviewView.setFlightStatus(statusText)
    updateCameraInfoOverlay(statusText)

    // The manual auto-start session is disarmed before flying and is re-armed only after arrival
    // and a successful hand-back of control.
    disarmManualPoleAutoStartSession("pārlidojums uz nākamo stabu")
    setApproachPoleMonitoringMode(true)
    setAutomaticNextPoleTransitActive(active = autoTriggered)

    // The finally block clears the auto-transit flag even if the flight call throws, not only when
    // it returns a failed Result.
    val flyResult = try {
        gateway.flyToApproximatePole(
            pole = nextPole,
            transitAltitudeOverrideM = transitAltitudeM
        )
    } finally {
        setAutomaticNextPoleTransitActive(active = false)
    }

    if (flyResult.isFailure) {
        val error = flyResult.exceptionOrNull()

        // An expected abort is consumed once, so later failures are reported normally. It turns
        // monitoring off and plays no error beep.
        if (autoMissionApproachAbortExpected) {
            autoMissionApproachAbortExpected = false
            setApproachPoleMonitoringMode(false)

            val message = "AUTO HANDOFF: pārlidojums apzināti apturēts hover režīmā"

            append(message)
            routePreviewView.setFlightStatus(message)
            updateCameraInfoOverlay(message)

            return
        }

        // On operator takeover, the code returns without an error beep and without clearing
        // approach monitoring. The status panel shows a safety hold with the latest RTK position
        // mode, or null when no snapshot exists.
        if (error is FlightSafetyManualControlException) {
            val message = "NEXT FLY SAFETY: ${error.message ?: "operators pārņēma vadību"}"

            append(message)
            routePreviewView.setFlightStatus(message)
            updateInspectionStatusPanel(
                title = "MANUĀLĀ VADĪBA — SAFETY HOLD",
                details = message,
                positionMode = latestRtkHealthSnapshot?.positionMode
            )

            return
        }

        // Any other failure clears monitoring and plays the error beep.
        setApproachPoleMonitoringMode(false)

        val errorMessage = "NEXT FLY ERROR: ${error?.message}"

        append(errorMessage)
        routePreviewView.setFlightStatus(errorMessage)
        updateCameraInfoOverlay(errorMessage)
        playErrorBeep()

        return
    }

    playArrivedBeep()

    // A hover-hold stop failure is only logged as a warning, and the hand-back to manual control
    // still proceeds.
    val stopResult = gateway.stopHoverHold()
    val hoverStopMessage = stopResult.fold(
        onSuccess = { "NEXT FLY ${nextPole.id}: hover hold apturēts" },
        onFailure = { error ->
            "NEXT FLY ${nextPole.id} WARNING: hover hold stop: ${error.message}"
        }
    )

    append(hoverStopMessage)

    val appControlResult = gateway.disableAppControl()

    // If manual control cannot be restored, the code returns before the session is armed, and
    // approach monitoring is left on.
    if (appControlResult.isFailure) {
        val message =
            "NEXT FLY ${nextPole.id} WARNING: manuālo vadību neizdevās ieslēgt: " +
                    "${appControlResult.exceptionOrNull()?.message}"

        append(message)
        routePreviewView.setFlightStatus(message)
        updateCameraInfoOverlay(message)
        playErrorBeep()

        return
    }

    armManualPoleAutoStartSession(
        reason = "R1/S2 nākamais stabs ${nextPole.id} sasniegts"
    )

    // String.format uses the default locale, so 87.24 may appear as "87.2" or "87,2".
    val azimuthText = String.format("%.1f", nextPole.lineAzimuthDeg)

    val message = "AIZLIDOTS: ${nextPole.id} | mērķa azimuts=$azimuthText° | " +
            "MANUĀLĀ VADĪBA AKTĪVA | WIDE gadījumā aktivizēts ZOOM 1.10x"

    append(message)
    routePreviewView.setFlightStatus(message)
    updateCameraInfoOverlay(message)

    // Monitoring is cleared only at the end of the fully successful path.
    setApproachPoleMonitoringMode(false)
}
