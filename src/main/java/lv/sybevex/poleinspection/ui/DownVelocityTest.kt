/*
 * Sends a two-second vertical velocity command through the gateway and logs its outcome as one
 * line.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.runDownVelocityTest() {
    // Negative vertical velocity means descent, matching the DOWN text logged on success.
    val result = gateway.sendVerticalVelocityForSeconds(
        verticalVelocityMs = -0.2,
        seconds = 2.0
    )

    val message = result.fold(
        onSuccess = {
            "APP CONTROL: DOWN test done, -0.2 m/s for 2s"
        },
        onFailure = { error ->
            "APP CONTROL DOWN ERROR: ${error.message}"
        }
    )

    append(message)
}
