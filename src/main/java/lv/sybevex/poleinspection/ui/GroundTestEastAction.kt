/*
 * Ground test that asks the gateway for a 0.3 m/s move for 2 seconds and logs the outcome.
 */
package lv.sybevex.poleinspection.ui

internal class GroundTestEastAction(
    private val activity: MainActivity
) {
    suspend fun execute() {
        // Only the second velocity component is set, which the success message reports as east.
        val result = activity.gateway.sendGroundVelocityForSeconds(
            0.0,
            0.30,
            2.0
        )

        val message = result.exceptionOrNull()?.let { error ->
            "GROUND TEST EAST ERROR: ${error.message}"
        } ?: "GROUND TEST: commanded EAST +0.3 m/s for 2s"

        activity.append(message)
    }
}
