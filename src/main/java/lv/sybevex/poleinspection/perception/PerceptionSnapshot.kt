/*
 * Carries one frame's perception results as a read-only value: image sizes, wire and pole
 * estimates with confidences, tracking status, detections and letterbox values.
 */
package lv.sybevex.poleinspection.perception

import android.graphics.Bitmap

/**
 * The first sixteen values have no default and must be given; every later one has a default, so a
 * snapshot built from measurements alone gets tracking OFF, no detections or mask, and letterbox
 * scale 1 with zero padding.
 */
data class PerceptionSnapshot(
    val timestampMs: Long,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val analysisWidth: Int,
    val analysisHeight: Int,
    val wireAngleDeg: Float?,
    val wireConfidence: Float,
    val wireCenterXNormalized: Float?,
    val poleXNormalized: Float?,
    val poleConfidence: Float,
    val poleCenterXNormalized: Float?,
    val poleCenterYNormalized: Float?,
    val poleCenterConfidence: Float,
    val strongEdgeRatio: Float,
    val processingTimeMs: Long,
    val frameSequence: Long,
    val modelLabel: String = "WIDE STUDENT 640",
    val trackingState: WideAiTrackingState = WideAiTrackingState.OFF,
    val trackingMessage: String = "",
    val targetTrackId: Long? = null,
    val stableRouteFrames: Int = 0,
    val stableTargetFrames: Int = 0,
    val targetLostFrames: Int = 0,
    val detections: List<WideAiDetection> = emptyList(),
    val classSummaries: Map<WideAiClass, WideAiClassSummary> = emptyMap(),
    val maskBitmap: Bitmap? = null,
    val modelInputSize: Int = 0,
    val letterboxScale: Float = 1f,
    val letterboxPadX: Float = 0f,
    val letterboxPadY: Float = 0f
)
