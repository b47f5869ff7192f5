/*
 * One detection: its class, confidence, box edges and centre as normalized coordinates, and the
 * mask area as a ratio.
 */
package lv.sybevex.poleinspection.perception

data class WideAiDetection(
    val aiClass: WideAiClass,
    val confidence: Float,
    val leftNormalized: Float,
    val topNormalized: Float,
    val rightNormalized: Float,
    val bottomNormalized: Float,
    val centerXNormalized: Float,
    val centerYNormalized: Float,
    val maskAreaRatio: Float,
)
