package lv.sybevex.poleinspection.missionarchive

/**
 * One progress step; the byte counts stay 0 where a phase has none.
 */
data class MissionArchiveProgress(
    val phase: String,
    val message: String,
    val completedBytes: Long = 0L,
    val totalBytes: Long = 0L,
)
