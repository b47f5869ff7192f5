/*
 * Ground test that asks the gateway for a 0.3 m/s move for 2 seconds and logs the outcome.
 */
package lv.sybevex.poleinspection.ui

internal class GroundTestNorthAction(
    private val activity: MainActivity
) {
    suspend fun execute() {
        // Only the first velocity component is set, which the success message reports as north.
        val result = activity.gateway.sendGroundVelocityForSeconds(
            0.30,
            0.0,
            2.0
        )

        val message = result.exceptionOrNull()?.let { error ->
            "GROUND TEST NORTH ERROR: ${error.message}"
        } ?: "GROUND TEST: commanded NORTH +0.3 m/s for 2s"

        activity.append(message)
    }
}
