/*
 * Builds relative folder paths and .jpg file names for saved photos, either from a pole's dataset,
 * toId and id or from the time alone when there is no pole. Every pole-derived part passes through
 * safePathPart, so each part is a single folder-safe token. File names carry a stamp in the
 * device's local time plus hundredths of a second, so captures less than 10 ms apart get the same
 * name.
 */
package lv.sybevex.poleinspection.mission

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import lv.sybevex.poleinspection.model.Pole

/**
 * POLE-SPECIFIC PHOTO OUTPUT NAMING
 *
 * Pole photos are stored by physical pole:
 *
 *   <dataset>/<toId>/<poleId>/<poleId>_YYYYMMDD_HHMMSS_CC.jpg
 *
 * Photos without a pole use mission_YYYYMMDD/YYYYMMDD_HHMMSS_CC.jpg,
 * or UNKNOWN/UNKNOWN/<poleId>/... when only a pole id is known.
 * CC is hundredths of a second.
 */
object PhotoOutputNaming {

    fun folderForFallbackMission(timestampMs: Long = System.currentTimeMillis()): String {
        return "mission_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timestampMs))
    }

    fun fileNameForFallback(timestampMs: Long = System.currentTimeMillis()): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestampMs))
        // Hundredths come from the millisecond remainder. A time ending in 567 ms gives 56, and
        // one ending in 5 ms gives "00" after padding.
        val hundredths = ((timestampMs % 1000L) / 10L).toString().padStart(2, '0')
        return "${stamp}_${hundredths}.jpg"
    }

    fun plannedFallbackRelativePath(timestampMs: Long = System.currentTimeMillis()): String {
        return folderForFallbackMission(timestampMs) + "/" + fileNameForFallback(timestampMs)
    }

    /**
     * Used when only a pole id is known. Dataset and toId are fixed to UNKNOWN.
     */
    fun plannedUnknownRelativePathForPoleId(poleId: String?, timestampMs: Long = System.currentTimeMillis()): String {
        val safePoleId = safePathPart(poleId)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestampMs))
        val hundredths = ((timestampMs % 1000L) / 10L).toString().padStart(2, '0')
        return listOf(
            "UNKNOWN",
            "UNKNOWN",
            safePoleId,
            "${safePoleId}_${stamp}_${hundredths}.jpg"
        ).joinToString("/")
    }

    fun plannedRelativePathForPole(pole: Pole, timestampMs: Long = System.currentTimeMillis()): String {
        return listOf(relativeFolderForPole(pole), fileNameForPole(pole, timestampMs)).joinToString("/")
    }

    fun folderForPole(pole: Pole): String = relativeFolderForPole(pole)

    /**
     * The order dataset, toId, id gives the folder nesting. Each missing or blank value becomes
     * UNKNOWN.
     */
    fun folderPartsForPole(pole: Pole): List<String> = listOf(
        safePathPart(pole.dataset),
        safePathPart(pole.toId),
        safePathPart(pole.id)
    )

    fun relativeFolderForPole(pole: Pole): String = folderPartsForPole(pole).joinToString("/")

    fun fileNameForPole(pole: Pole, timestampMs: Long = System.currentTimeMillis()): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestampMs))
        val hundredths = ((timestampMs % 1000L) / 10L).toString().padStart(2, '0')
        return "${safePathPart(pole.id)}_${stamp}_${hundredths}.jpg"
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores, and
     * leading or trailing underscores are then stripped. " P 12/a " becomes "P_12_a", and "//"
     * becomes "__", then empty, then UNKNOWN.
     */
    private fun safePathPart(value: String?): String = value
        ?.trim()
        ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
        ?.trim('_')
        ?.ifBlank { "UNKNOWN" }
        ?: "UNKNOWN"
}
