/*
 * Immutable snapshot of a test recorder: session flag and id, folders, running counts, saved
 * images, last export path and error, with nullable fields for absent values.
 */
package lv.sybevex.poleinspection.perception

data class WideAiTestRecorderStatus(
    val sessionActive: Boolean,
    val sessionId: String?,
    val missionFolderPath: String?,
    val aiFolderPath: String?,
    val framesRecorded: Long,
    val detectionsRecorded: Long,
    val errorsRecorded: Long,
    val savedEventImages: Int,
    val lastExportPath: String?,
    val lastError: String?,
)
