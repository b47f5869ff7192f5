package lv.sybevex.poleinspection.model

/**
 * Model for a pole ground-contact measurement and the resulting pole length.
 */
data class PoleGroundMeasurement(
    val droneRelativeAltitudeM: Double?,
    val aglM: Double?,
    val groundAltRelativeM: Double?,
    val poleTopAltRelativeM: Double?,
    val measuredPoleLengthM: Double?,
    val effectivePoleLengthM: Double,
    val source: PoleLengthMeasurementSource,
    val validSampleCount: Int,
    val sampleSpreadM: Double?,
    val reason: String?,
    val timestampMs: Long = System.currentTimeMillis()
)
