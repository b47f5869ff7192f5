/*
 * Records one pole height reading; every value except source may be null, and timestampMs defaults
 * to construction time.
 */
package lv.sybevex.poleinspection.model

data class PoleHeightMeasurement(
    val poleTopAltRelativeM: Double?,
    val groundAltRelativeM: Double?,
    val poleHeightM: Double?,
    val droneAltRelativeM: Double?,
    val laserDistanceM: Double?,
    val source: String,
    val timestampMs: Long = System.currentTimeMillis()
)
