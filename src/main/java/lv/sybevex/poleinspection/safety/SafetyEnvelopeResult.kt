/*
 * Output of SafetyEnvelope.evaluate: the command to send, whether a hold is required, and the
 * annotated snapshot with its reason.
 */
package lv.sybevex.poleinspection.safety

import lv.sybevex.poleinspection.model.PerceptionSafetySnapshot

data class SafetyEnvelopeResult(
    val northVelocityMs: Double,
    val eastVelocityMs: Double,
    val verticalVelocityMs: Double,
    val yawRateDegS: Double,
    val holdRequired: Boolean,
    val snapshot: PerceptionSafetySnapshot,
    val reason: String
)
