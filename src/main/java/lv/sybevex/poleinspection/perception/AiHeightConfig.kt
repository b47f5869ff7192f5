/*
 * Immutable defaults and limits for AI height control; copy() can replace single values while
 * keeping the rest.
 */
package lv.sybevex.poleinspection.perception

data class AiHeightConfig(
    val baselineUpM: Double = 1.0,
    val verticalSpeedMs: Double = 0.25,
    val pulseSeconds: Double = 0.4,
    val targetClearanceM: Double = 2.5,
    val minimumEstimatorConfidence: Double = 0.9,
    val minimumDistanceM: Double = 3.0,
    val maximumDistanceM: Double = 55.0,
    val maximumDescentM: Double = 25.0,
    val maximumCenterError: Float = 0.06f,
    val altitudeToleranceM: Double = 0.15,
    val timeoutMs: Long = 150_000
)
