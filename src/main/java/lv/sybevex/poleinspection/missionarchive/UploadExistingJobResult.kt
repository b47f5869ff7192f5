/*
 * Suspending callable that uploads the job it was built with through the controller's API client,
 * passing controller.postProgress as the progress callback.
 */
package lv.sybevex.poleinspection.missionarchive

class UploadExistingJobResult internal constructor(
    private val controller: MissionArchiveUiController,
    private val job: MissionArchiveJob,
) {
    suspend operator fun invoke(): MissionArchiveUploadResult = controller.apiClient.upload(job, controller::postProgress)
}
