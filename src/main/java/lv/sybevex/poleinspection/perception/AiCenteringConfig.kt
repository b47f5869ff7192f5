/*
 * Groups the tuning values for AI-driven centering into one immutable value with defaults.
 */
package lv.sybevex.poleinspection.perception

/**
 * Named arguments override single fields, e.g. requiredStableFrames = 6, keeping every other
 * default.
 */
data class AiCenteringConfig(
    val minimumPoleCenterConfidence: Float = 0.72f,
    val maximumFrameAgeMs: Long = 700L,
    val targetImageError: Float = 0.035f,
    val requiredStableFrames: Int = 4,
    val maxBodySpeedMs: Double = 0.18,
    val correctionGainMs: Double = 0.52,
    val pulseSeconds: Double = 0.35,
    val maximumTotalCorrectionM: Double = 2.5,
    val timeoutMs: Long = 25_000L,
)
