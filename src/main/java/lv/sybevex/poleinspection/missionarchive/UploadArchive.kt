/*
 * Uploads an archive job through the API client and reports upload progress via the controller.
 */
package lv.sybevex.poleinspection.missionarchive

internal fun MissionArchiveUiController.uploadArchive(
    archiveJob: MissionArchiveJob,
): MissionArchiveUploadResult {
    return apiClient.upload(
        archiveJob,
        UploadProgressCallback(this),
    )
}
