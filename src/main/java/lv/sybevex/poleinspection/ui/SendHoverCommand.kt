/*
 * Sends one hover command and logs either the confirmation or the failure message.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.sendHoverCommand() {
    gateway.sendHoverCommand().fold(
        onSuccess = { append("APP CONTROL: hover command sent") },
        onFailure = { append("APP CONTROL HOVER ERROR: ${it.message}") }
    )
}
