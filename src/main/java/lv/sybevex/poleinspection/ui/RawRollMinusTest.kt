/*
 * Sends a raw ground control command of roll -0.3 with zero pitch for two seconds, then logs
 * success or the error message.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.testRawRollMinus() {
    val res = gateway.sendRawGroundControlForSeconds(
        pitchCommandMs = 0.0,
        rollCommandMs = -0.3,
        seconds = 2.0
    )
    val msg = res.fold(
        onSuccess = { "RAW TEST: Roll -0.3 for 2s" },
        onFailure = { "RAW TEST Roll- ERROR: ${it.message}" }
    )
    append(msg)
}
