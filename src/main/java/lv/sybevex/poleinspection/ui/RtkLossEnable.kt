/*
 * Mirrors the disable path but passes true; failures go to the log, the camera overlay and a beep.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun rtkLossEnable(activity: MainActivity) {
    activity.gateway.setInspectionRtkLossDecision(true).onFailure { error ->
        val message = "RTK GAIDĪŠANAS ERROR: ${error.message}"
        activity.append(message)
        activity.updateCameraInfoOverlay(message)
        activity.playErrorBeep()
    }
}
