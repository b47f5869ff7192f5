/*
 * Pauses a mission in order: it stops the hover hold, disables app control, shows manual centering
 * guidance and then asks the controller for an emergency pause. A failure at any step is only
 * logged, so the later steps still run.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.pauseMission() {
    gateway.stopHoverHold().fold(
        onSuccess = { append("APP CONTROL: hover hold stopped by PAUSE") },
        onFailure = { append("APP CONTROL STOP HOLD on PAUSE: ${it.message}") }
    )

    // This status is set whatever the stop outcome was, before disabling is attempted.
    routePreviewView.setFlightStatus("PAUSE: app control stopped / disabled")

    gateway.disableAppControl().fold(
        onSuccess = { append("APP CONTROL: disabled by PAUSE") },
        onFailure = { append("APP CONTROL DISABLE on PAUSE: ${it.message}") }
    )

    val manualWideZoomMessage =
        "MANUAL PRECĪZAIS: WIDE gadījumā ZOOM 1.10x; esošs zoom saglabāts, DJI rullītis aktīvs, gimbals NADIR -90°. Pārslēdz RC uz T/Tripod/Cine režīmu lēnai centrēšanai."
    append(manualWideZoomMessage)
    routePreviewView.setFlightStatus(manualWideZoomMessage)
    updateCameraInfoOverlay(manualWideZoomMessage)

    // This runs last, after both gateway calls have returned.
    controller.emergencyPause().fold(
        onSuccess = { append("Mission paused.") },
        onFailure = { append("ERROR: ${it.message}") }
    )
}
