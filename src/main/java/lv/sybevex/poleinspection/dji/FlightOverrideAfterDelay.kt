/*
 * Waits the given settle time, then evaluates the DJI flight-override state.
 */
package lv.sybevex.poleinspection.dji

import kotlinx.coroutines.delay

internal suspend fun DjiMsdkGateway.evaluateFlightOverrideAfterDelay(settleDelayMs: Long) {
    delay(settleDelayMs)
    evaluateDjiSystemFlightOverride()
}
