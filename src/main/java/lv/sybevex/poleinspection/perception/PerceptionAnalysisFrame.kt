package lv.sybevex.poleinspection.perception

/**
 * Snapshot of a luma (Y) plane.
 */
data class PerceptionAnalysisFrame(
    /** Frame timestamp, in milliseconds. */
    val timestampMs: Long,
    /** Luma plane width in pixels. */
    val width: Int,
    /** Luma plane height in pixels. */
    val height: Int,
    /** Packed Y plane bytes. */
    val luma: ByteArray,
) {
    /** Returns a copy that owns its own luma array. */
    fun deepCopy(): PerceptionAnalysisFrame =
        copy(luma = luma.copyOf())
}
