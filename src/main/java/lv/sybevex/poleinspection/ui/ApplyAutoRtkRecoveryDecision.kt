/*
 * Sends true as the inspection RTK recovery decision; a failure is appended to the log, shown on
 * the overlay, and beeped.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.applyAutoRtkRecoveryDecision() {
    gateway.setInspectionRtkRecoveryDecision(true)
        .onFailure {
            val message = "AUTO TURPINĀŠANAS ERROR: ${it.message}"
            append(message)
            updateCameraInfoOverlay(message)
            playErrorBeep()
        }
}
