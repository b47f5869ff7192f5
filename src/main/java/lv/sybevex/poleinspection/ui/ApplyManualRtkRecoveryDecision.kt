/*
 * Sends false as the inspection RTK recovery decision; a failure is appended to the log, shown on
 * the overlay, and beeped.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.applyManualRtkRecoveryDecision() {
    gateway.setInspectionRtkRecoveryDecision(false)
        .onFailure {
            val message = "MANUĀLĀ PUNKTA ERROR: ${it.message}"
            append(message)
            updateCameraInfoOverlay(message)
            playErrorBeep()
        }
}
