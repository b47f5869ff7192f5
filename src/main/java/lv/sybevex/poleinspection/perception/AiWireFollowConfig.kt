/*
 * Groups tuning values for following a wire, each with a default, so callers can override single
 * fields through named arguments or copy().
 */
package lv.sybevex.poleinspection.perception

data class AiWireFollowConfig(
    val maxForwardSpeedMs: Double = 0.60,
    val nearPoleSpeedMs: Double = 0.22,
    val maxLateralSpeedMs: Double = 0.22,
    val lateralGainMs: Double = 0.85,
    val pulseSeconds: Double = 0.45,

    val minimumWireConfidence: Float = 0.64f,
    val minimumPoleConfidence: Float = 0.78f,
    val requiredStableWireFrames: Int = 4,
    val requiredArrivalPoleFrames: Int = 3,
    val maximumFrameAgeMs: Long = 700L,
    val wireLostTimeoutMs: Long = 2_200L,

    val arrivalAlongTrackRemainingM: Double = 5.0,
    val poleSearchRemainingM: Double = 14.0,
    val maximumAlongTrackOvershootM: Double = 7.0,
    val maximumLateralImageError: Float = 0.38f,
    val maximumSegmentDistanceM: Double = 1500.0,
)
