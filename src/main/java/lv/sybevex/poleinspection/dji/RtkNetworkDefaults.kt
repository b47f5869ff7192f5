/*
 * Holds fixed RTK network connection settings and maps free-text mount point input onto one of the
 * known mount points.
 */
package lv.sybevex.poleinspection.dji

import java.util.Locale

object RtkNetworkDefaults {
    const val SERVER_ADDRESS = "203.0.113.20"
    const val PORT = 5002
    const val DEFAULT_MOUNT_POINT = "SITE-4GNSS"

    val MOUNT_POINTS = listOf(
        "SITE-4GNSS",
        "VRS-4GNSS",
        "NETW-IMAX-4GNSS"
    )

    /**
     * Trims and uppercases with Locale.US, so " vrs-4gnss " matches VRS-4GNSS; null, blank or
     * unknown input falls back to the default.
     */
    fun normalizeMountPoint(value: String?): String {
        val clean = value.orEmpty().trim().uppercase(Locale.US)
        return MOUNT_POINTS.firstOrNull { it == clean } ?: DEFAULT_MOUNT_POINT
    }
}
