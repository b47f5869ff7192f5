/*
 * Wraps the controller as a progress function so archive creation can forward each update to it.
 */
package lv.sybevex.poleinspection.missionarchive

internal class ArchiveJobProgressCallback(
    private val controller: MissionArchiveUiController,
) : (MissionArchiveProgress) -> Unit {
    override fun invoke(progress: MissionArchiveProgress) {
        controller.postProgress(progress)
    }
}
