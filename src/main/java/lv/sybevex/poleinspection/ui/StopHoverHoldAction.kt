/*
 * Stops the gateway's hover hold and logs success or the returned failure message.
 */
package lv.sybevex.poleinspection.ui

suspend fun MainActivity.stopHoverHoldAction() {
    gateway.stopHoverHold().fold(
        onFailure = { e -> append("APP CONTROL STOP HOLD ERROR: ${e.message}") },
        onSuccess = { append("APP CONTROL: hover hold stopped") }
    )
}
