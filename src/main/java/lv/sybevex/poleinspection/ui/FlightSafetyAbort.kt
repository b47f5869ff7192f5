/*
 * Sends the operator's abort decision through the gateway and, only on failure, logs the error and
 * beeps.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.FlightSafetyOperatorDecision

internal suspend fun flightSafetyAbort(activity: MainActivity) {
    activity.gateway.setFlightSafetyDecision(FlightSafetyOperatorDecision.ABORT).onFailure { error ->
        activity.append("FLIGHT SAFETY ABORT ERROR: ${error.message}")
        activity.playErrorBeep()
    }
}
