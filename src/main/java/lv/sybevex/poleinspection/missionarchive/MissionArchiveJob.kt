package lv.sybevex.poleinspection.missionarchive

import java.io.File

/**
 * One archive waiting in the outbox; its sidecar `<zip>.job.json` is this class serialized.
 * uploadUuid stays null until the server's init answers.
 */
data class MissionArchiveJob(
    val clientUploadId: String,
    val archiveFile: File,
    val archiveFilename: String,
    val archiveSizeBytes: Long,
    val archiveSha256: String,
    val createdAtMs: Long,
    val uploadUuid: String? = null,
    val metadata: MissionArchiveMetadata,
    val sourceFolderIds: List<String>,
)
