/*
 * Checks a velocity and yaw command against perception readings and returns the command unchanged,
 * scaled down or zeroed as a hold. The checks run in a fixed order and the first match returns:
 * suspected brake, then operator override, then obstacle above while climbing, obstacle below
 * while descending, a very close horizontal obstacle, and finally a near horizontal obstacle that
 * only slows the drone. Each branch copies the snapshot with a new mode and message, and that
 * message also becomes the result's reason.
 */
package lv.sybevex.poleinspection.safety

import kotlin.math.hypot
import kotlin.math.max
import lv.sybevex.poleinspection.model.PerceptionSafetyMode
import lv.sybevex.poleinspection.model.PerceptionSafetySnapshot

object SafetyEnvelope {

    fun evaluate(
        northVelocityMs: Double,
        eastVelocityMs: Double,
        verticalVelocityMs: Double,
        yawRateDegS: Double,
        rawSnapshot: PerceptionSafetySnapshot,
        djiBrakeSuspected: Boolean,
        operatorOverrideActive: Boolean
    ): SafetyEnvelopeResult {
        val horizontalSpeed = hypot(northVelocityMs, eastVelocityMs)

        if (djiBrakeSuspected) {
            return hold(rawSnapshot.copy(
                mode = PerceptionSafetyMode.HOLD,
                message = "DJI BRAKE/hard-stop pazīme: komanda ir, bet drons nekustas"
            ))
        }

        if (operatorOverrideActive) {
            // Caps horizontal speed at 0.50 m/s while keeping the direction, e.g. north 0.6 and
            // east 0.8 give a speed of 1.0 and a scale of 0.5, so 0.3 and 0.4. This branch skips
            // every obstacle check below it.
            val scale = if (horizontalSpeed > 0.50 && horizontalSpeed > 0.0) 0.50 / horizontalSpeed else 1.0
            val snapshot = rawSnapshot.copy(
                mode = PerceptionSafetyMode.OPERATOR_OVERRIDE,
                message = "Operatora izņēmums: DJI sensori paliek aktīvi, ātrums ierobežots"
            )
            return SafetyEnvelopeResult(
                northVelocityMs = northVelocityMs * scale,
                eastVelocityMs = eastVelocityMs * scale,
                verticalVelocityMs = verticalVelocityMs.coerceIn(-0.20, 0.20),
                yawRateDegS = yawRateDegS,
                holdRequired = false,
                snapshot = snapshot,
                reason = snapshot.message
            )
        }

        // The margin is the braking distance plus 0.25 m, but never below 0.25 m, and exactly 0.25
        // m when the braking distance is null; e.g. a braking distance of 0.40 gives 0.65. A null
        // upward distance never holds.
        val upHoldMargin = max(0.25, rawSnapshot.upwardBrakingDistanceM?.plus(0.25) ?: 0.0)
        if (verticalVelocityMs > 0.05 && rawSnapshot.upwardDistanceM != null && rawSnapshot.upwardDistanceM <= upHoldMargin) {
            return hold(rawSnapshot.copy(
                mode = PerceptionSafetyMode.HOLD,
                message = "Šķērslis virs drona: ${"%.2f".format(rawSnapshot.upwardDistanceM)} m"
            ))
        }

        // Mirrors the upward check for descent, which is a vertical velocity below -0.05 m/s.
        val downHoldMargin = max(0.25, rawSnapshot.downwardBrakingDistanceM?.plus(0.25) ?: 0.0)
        if (verticalVelocityMs < -0.05 && rawSnapshot.downwardDistanceM != null && rawSnapshot.downwardDistanceM <= downHoldMargin) {
            return hold(rawSnapshot.copy(
                mode = PerceptionSafetyMode.HOLD,
                message = "Šķērslis zem drona: ${"%.2f".format(rawSnapshot.downwardDistanceM)} m"
            ))
        }

        // A fixed 0.75 m threshold for any horizontal motion above 0.05 m/s. It runs after the
        // vertical checks, so a vertical hold takes precedence and supplies the message.
        if (horizontalSpeed > 0.05 && rawSnapshot.nearestHorizontalDistanceM != null && rawSnapshot.nearestHorizontalDistanceM <= 0.75) {
            return hold(rawSnapshot.copy(
                mode = PerceptionSafetyMode.HOLD,
                message = "Ļoti tuvs horizontāls šķērslis: ${"%.2f".format(rawSnapshot.nearestHorizontalDistanceM)} m"
            ))
        }

        // Reached only for distances between 0.75 and 3.0 m, because anything closer already
        // returned a hold above. For example, 1.2 m/s gives a scale of 0.5. Vertical velocity and
        // yaw pass through unchanged.
        if (horizontalSpeed > 0.60 && rawSnapshot.nearestHorizontalDistanceM != null && rawSnapshot.nearestHorizontalDistanceM <= 3.0) {
            val limitedSpeed = 0.60
            val scale = limitedSpeed / horizontalSpeed
            val snapshot = rawSnapshot.copy(
                mode = PerceptionSafetyMode.SLOW,
                message = "Tuvs šķērslis; app samazina ātrumu līdz ${"%.2f".format(limitedSpeed)} m/s"
            )
            return SafetyEnvelopeResult(
                northVelocityMs = northVelocityMs * scale,
                eastVelocityMs = eastVelocityMs * scale,
                verticalVelocityMs = verticalVelocityMs,
                yawRateDegS = yawRateDegS,
                holdRequired = false,
                snapshot = snapshot,
                reason = snapshot.message
            )
        }

        // With no rule matching, the raw command and snapshot pass through, and the reason is the
        // raw snapshot's message.
        return SafetyEnvelopeResult(
            northVelocityMs = northVelocityMs,
            eastVelocityMs = eastVelocityMs,
            verticalVelocityMs = verticalVelocityMs,
            yawRateDegS = yawRateDegS,
            holdRequired = false,
            snapshot = rawSnapshot,
            reason = rawSnapshot.message
        )
    }

    /**
     * Zeroes all four axes and sets holdRequired; the snapshot's message becomes the reason.
     */
    private fun hold(snapshot: PerceptionSafetySnapshot): SafetyEnvelopeResult {
        return SafetyEnvelopeResult(0.0, 0.0, 0.0, 0.0, true, snapshot, snapshot.message)
    }
}
