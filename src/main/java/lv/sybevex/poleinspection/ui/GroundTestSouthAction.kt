/*
 * Ground test that asks the gateway for a 0.3 m/s move for 2 seconds and logs the outcome.
 */
package lv.sybevex.poleinspection.ui

internal class GroundTestSouthAction(
    private val activity: MainActivity
) {
    suspend fun execute() {
        // The first velocity component is negative, which the success message reports as south.
        val result = activity.gateway.sendGroundVelocityForSeconds(
            -0.30,
            0.0,
            2.0
        )

        val message = result.exceptionOrNull()?.let { error ->
            "GROUND TEST SOUTH ERROR: ${error.message}"
        } ?: "GROUND TEST: commanded SOUTH -0.3 m/s for 2s"

        activity.append(message)
    }
}
