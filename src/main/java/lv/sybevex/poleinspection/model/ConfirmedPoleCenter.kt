package lv.sybevex.poleinspection.model

/** Confirmed pole-center data. */
data class ConfirmedPoleCenter(
    val poleId: String,
    val center: GeoPoint,
    val source: String = "operator_hover_rtk",
    val rtkStatus: RtkStatus,
    val horizontalAccuracyM: Double?,
    val estimatedPoleTopAltM: Double? = null,
    val estimatedPoleLengthM: Double? = null,
    val timestampMs: Long = System.currentTimeMillis(),
)
