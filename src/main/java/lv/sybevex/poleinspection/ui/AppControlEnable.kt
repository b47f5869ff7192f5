/*
 * Asks the gateway to enable app control, then appends either a success line or the failure's
 * message to the log.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.enableAppControlStatus() {
    val result = gateway.enableAppControl()

    val message = result.fold(
        onSuccess = {
            "APP CONTROL: enabled"
        },
        onFailure = { error ->
            "APP CONTROL ENABLE ERROR: ${error.message}"
        }
    )

    append(message)
}
