/*
 * Pairs a frame's rgb bytes with its source size and the letterbox scale and padding used.
 */
package lv.sybevex.poleinspection.perception

data class WideAiPreparedFrame(
    val timestampMs: Long,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val inputSize: Int,
    val letterboxScale: Float,
    val letterboxPadX: Float,
    val letterboxPadY: Float,
    val rgb: ByteArray
)
