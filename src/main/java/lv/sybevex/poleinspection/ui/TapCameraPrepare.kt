/*
 * Prepares the camera for tap-to-fly and sets the button and status for the result: success arms
 * tap mode and asks the user to tap the pole, failure disarms it, shows the flight panels again
 * and beeps.
 */
package lv.sybevex.poleinspection.ui

import android.widget.Button

internal suspend fun MainActivity.prepareTapCamera(btnTapFly: Button) {
    val result = gateway.prepareTapCamera()  // sagatavo WIDE kameru un pievelk gimbalu pret nadiru
    // The button is re-enabled in both outcomes.
    btnTapFly.isEnabled = true
    result.onSuccess {
        cameraTapFlyEnabled = true
        btnTapFly.text = "PIESKARIES STABAM"
        append("TAP FLY: WIDE + NADIR gatavs; pieskaries staba punktam")
        routePreviewView.setFlightStatus("TAP FLY: WIDE + NADIR gatavs; pieskaries staba punktam")
        updateCameraInfoOverlay("TAP FLY: WIDE + NADIR gatavs; pieskaries staba punktam")
    }.onFailure {
        cameraTapFlyEnabled = false
        setTapFlightPanelsHidden(false)
        btnTapFly.text = "TAP → LIDOT"
        val error = "TAP FLY CAMERA ERROR: ${it.message}"
        append(error)
        routePreviewView.setFlightStatus(error)
        updateCameraInfoOverlay(error)
        playErrorBeep()
    }
}
