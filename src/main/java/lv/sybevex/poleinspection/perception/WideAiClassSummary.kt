/*
 * Per-class tally of detections and their highest confidence, both zero when nothing was seen.
 */
package lv.sybevex.poleinspection.perception

data class WideAiClassSummary(
    val count: Int = 0,
    val bestConfidence: Float = 0f,
)
