/*
 * Sends false as the RTK-loss decision; a failure's text goes to both the log and the camera
 * overlay, then beeps.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun rtkLossDisable(activity: MainActivity) {
    activity.gateway.setInspectionRtkLossDecision(false).onFailure { error ->
        val message = "MANUĀLĀS VADĪBAS ERROR: ${error.message}"
        activity.append(message)
        activity.updateCameraInfoOverlay(message)
        activity.playErrorBeep()
    }
}
