/*
 * Cancels a pending archive job by passing it to the API client.
 */
package lv.sybevex.poleinspection.missionarchive

internal fun MissionArchiveUiController.cancelPendingJob(job: MissionArchiveJob) {
    apiClient.cancelPending(job)
}
