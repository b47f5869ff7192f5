/*
 * Holds one laser reading: distance in metres, target coordinates, state text and read time.
 */
package lv.sybevex.poleinspection.dji

data class LaserSnapshot(
    val distanceM: Double,
    val targetLat: Double,
    val targetLon: Double,
    val targetAltitudeM: Double?,
    val targetScreenX01: Double?,
    val targetScreenY01: Double?,
    val stateText: String,
    val readAtMs: Long
)
