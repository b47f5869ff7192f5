/*
 * Suspending callable that returns the mission folder candidates found by the controller's
 * storage.
 */
package lv.sybevex.poleinspection.missionarchive

class FoundKnownFolders internal constructor(
    private val controller: MissionArchiveUiController,
) {
    suspend operator fun invoke(): List<MissionFolderCandidate> = controller.storage.findKnownMissionFolders()
}
