/*
 * Builds an archive from the selected folders and metadata, sending creation progress back through
 * the controller.
 */
package lv.sybevex.poleinspection.missionarchive

internal fun MissionArchiveUiController.createArchiveJob(
    selected: List<MissionFolderCandidate>,
    metadata: MissionArchiveMetadata,
): MissionArchiveJob {
    return storage.createArchive(
        selected,
        metadata,
        ArchiveJobProgressCallback(this),
    )
}
