/*
 * Forwards each upload progress update to the controller, the same way ArchiveJobProgressCallback
 * does for archive creation.
 */
package lv.sybevex.poleinspection.missionarchive

internal class UploadProgressCallback(
    private val controller: MissionArchiveUiController,
) : (MissionArchiveProgress) -> Unit {
    override fun invoke(progress: MissionArchiveProgress) {
        controller.postProgress(progress)
    }
}
