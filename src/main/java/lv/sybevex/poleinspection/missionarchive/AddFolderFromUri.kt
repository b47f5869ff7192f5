/*
 * Inspects a picked folder URI off the main thread. It then records the folder as added and
 * selected and reports its file count and size. If inspection throws, it shows an error instead.
 */
package lv.sybevex.poleinspection.missionarchive

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MissionArchiveUiController.addFolderFromUri(uri: Uri) {
    setStatus("Pārbauda izvēlēto mapi…")
    runCatching {
        withContext(Dispatchers.IO) { inspectFolderUri(uri) }
    }.onSuccess { folder ->
        storage.restoreFolder(folder.id)
        // Removing entries with the same id first means re-adding a folder replaces its row rather
        // than duplicating it.
        addedFolders.removeAll { it.id == folder.id }
        addedFolders += folder
        selectedIds += folder.id
        renderFolderList()
        setStatus("Pievienota: ${folder.displayName} · ${folder.fileCount} faili · ${MissionArchiveStorage.formatBytes(folder.totalBytes)}")
    }.onFailure { error ->
        showError("Mapi nevar pievienot", error.message ?: error.javaClass.simpleName)
    }
}
