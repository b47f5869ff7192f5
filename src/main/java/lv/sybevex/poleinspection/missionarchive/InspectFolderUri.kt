/*
 * Turns a document-tree URI into a folder candidate through storage; addFolderFromUri calls it on
 * the IO dispatcher.
 */
package lv.sybevex.poleinspection.missionarchive

import android.net.Uri

internal fun MissionArchiveUiController.inspectFolderUri(uri: Uri): MissionFolderCandidate {
    return storage.inspectTreeUri(uri)
}
