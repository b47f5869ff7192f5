/*
 * Immutable result of a test archive export: file, size, hash string, mission folder and recorded
 * counts.
 */
package lv.sybevex.poleinspection.perception

import java.io.File

data class WideAiTestExport(
    val archiveFile: File,
    val sizeBytes: Long,
    val sha256: String,
    val missionFolderPath: String,
    val framesRecorded: Long,
    val errorsRecorded: Long,
)
