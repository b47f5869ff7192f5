/*
 * Describes one found mission folder: its id, display name and location, with file count, total
 * bytes and modification time.
 */
package lv.sybevex.poleinspection.missionarchive

data class MissionFolderCandidate(
    val id: String,
    val displayName: String,
    val source: MissionFolderSource,
    val fileCount: Int,
    val totalBytes: Long,
    val modifiedAtMs: Long,
    val warning: String? = null,
)
