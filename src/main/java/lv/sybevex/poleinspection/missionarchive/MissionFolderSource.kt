/*
 * Sealed choice of where a mission folder lives: a local File root or a tree Uri.
 */
package lv.sybevex.poleinspection.missionarchive

import android.net.Uri

import java.io.File

sealed interface MissionFolderSource {
    data class LocalFile(val root: File) : MissionFolderSource
    data class TreeUri(val uri: Uri) : MissionFolderSource
}
