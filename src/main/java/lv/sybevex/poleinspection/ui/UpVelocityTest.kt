/*
 * Requests a 0.2 m/s climb for two seconds through the gateway, then appends either a done line or
 * the failure's message.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.runUpVelocityTest() {
    val result = gateway.sendVerticalVelocityForSeconds(
        verticalVelocityMs = 0.2,
        seconds = 2.0
    )

    val message = result.fold(
        onSuccess = {
            "APP CONTROL: UP test done, +0.2 m/s for 2s"
        },
        onFailure = { error ->
            "APP CONTROL UP ERROR: ${error.message}"
        }
    )

    append(message)
}
