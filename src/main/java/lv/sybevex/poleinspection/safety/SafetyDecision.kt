/*
 * Carries two action flags and a reason from one safety check.
 */
package lv.sybevex.poleinspection.safety

data class SafetyDecision(
    val requestRth: Boolean,
    val hardStop: Boolean,
    val reason: String
)
