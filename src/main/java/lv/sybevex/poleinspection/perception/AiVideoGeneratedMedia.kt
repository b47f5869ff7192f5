/*
 * Holds one generated media item; index, size and creation time may be null.
 */
package lv.sybevex.poleinspection.perception

data class AiVideoGeneratedMedia(
    val timestampMs: Long,
    val type: String,
    val index: Int?,
    val sizeBytes: Long?,
    val createTime: String?,
)
