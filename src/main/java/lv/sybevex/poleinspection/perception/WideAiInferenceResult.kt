/*
 * Bundles one inference pass's output as an immutable value: detections, per-class summaries, an
 * optional mask, and nullable wire and pole estimates, plus timing and the letterbox scale and
 * padding tied to the source size.
 */
package lv.sybevex.poleinspection.perception

import android.graphics.Bitmap

data class WideAiInferenceResult(
    val timestampMs: Long,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val inputSize: Int,
    val letterboxScale: Float,
    val letterboxPadX: Float,
    val letterboxPadY: Float,
    val detections: List<WideAiDetection>,
    val classSummaries: Map<WideAiClass, WideAiClassSummary>,
    val maskBitmap: Bitmap?,
    val routeWireAngleDeg: Float?,
    val routeWireCenterXNormalized: Float?,
    val targetPoleCenterXNormalized: Float?,
    val targetPoleCenterYNormalized: Float?,
    val targetPoleConfidence: Float,
    val processingTimeMs: Long
)
