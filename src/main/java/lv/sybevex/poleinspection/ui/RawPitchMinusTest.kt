/*
 * Sends a raw ground control command of pitch -0.3 with zero roll for two seconds, then logs
 * success or the error message.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.testRawPitchMinus() {
    val res = gateway.sendRawGroundControlForSeconds(
        pitchCommandMs = -0.3,
        rollCommandMs = 0.0,
        seconds = 2.0
    )
    val msg = res.fold(
        onSuccess = { "RAW TEST: Pitch -0.3 for 2s" },
        onFailure = { "RAW TEST Pitch- ERROR: ${it.message}" }
    )
    append(msg)
}
