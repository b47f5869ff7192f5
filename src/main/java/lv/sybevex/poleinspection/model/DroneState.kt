package lv.sybevex.poleinspection.model

/** Consolidated aircraft state. */
data class DroneState(
    val position: GeoPoint,
    val yawDeg: Double,
    val speedMs: Double,
    val rtkStatus: RtkStatus,
    val horizontalAccuracyM: Double?,
    val gimbalPitchDeg: Double?,
    val verticalSpeedMs: Double = 0.0,
)
