/*
 * Starts the gateway's hover hold and logs success or the failure message.
 */
package lv.sybevex.poleinspection.ui

suspend fun MainActivity.startHoverHoldAction() {
    gateway.startHoverHold().fold(
        onFailure = { e -> append("APP CONTROL HOLD ERROR: ${e.message}") },
        onSuccess = { append("APP CONTROL: hover hold started") }
    )
}
