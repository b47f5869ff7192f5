/*
 * Makes the drone's current position the safe home in the gateway and mirrors it in the activity's
 * local state.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.safety.SafetyMonitor

internal class SetSafeHomeAction(
    private val activity: MainActivity
) {
    suspend fun execute() {
        // State is read before setting home; a failed read gives null rather than aborting.
        val currentState = activity.gateway
            .getDroneState()

            .getOrNull()

        val result = activity.gateway
            .setSafeHomeFromCurrentPosition()


        result.exceptionOrNull()?.let { error ->
            activity.append(
                "SAFE HOME ERROR: ${error.message}"
            )
            // On failure, lastHomePosition and the safety monitor stay untouched.
            return
        }

        // Without a state reading, the gateway home is still set, but the local position and
        // safety monitor are left as they were.
        if (currentState != null) {
            activity.lastHomePosition = currentState.position

            SafetyMonitor.reset()
        }

        activity.append(
            "SAFE HOME SET: ${activity.gateway.getSafeHomeText()}"
        )
    }
}
