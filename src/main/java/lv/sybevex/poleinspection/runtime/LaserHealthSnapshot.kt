/*
 * Immutable laser monitor status; its defaults describe a monitor not yet started, timestamped
 * when constructed.
 */
package lv.sybevex.poleinspection.runtime

data class LaserHealthSnapshot(
    val state: LaserHealthState = LaserHealthState.OFF_NON_NADIR,
    val enabledReadback: Boolean? = null,
    val lastValidMeasurementMs: Long? = null,
    val restartCount: Int = 0,
    val message: String = "Laser monitor not started",
    val changedAtMs: Long = System.currentTimeMillis(),
)
