/*
 * Immutable snapshot pairing an AI flight state and message with optional perception and distance
 * readings, each null when not supplied.
 */
package lv.sybevex.poleinspection.perception

data class AiFlightStatus(
    val state: AiFlightState,
    val message: String,
    val targetPoleId: String? = null,
    val wireConfidence: Float? = null,
    val wireCenterError: Float? = null,
    val poleConfidence: Float? = null,
    val poleCenterErrorX: Float? = null,
    val poleCenterErrorY: Float? = null,
    val plannedRemainingM: Double? = null,
    val estimatedClearanceM: Double? = null,
    val timestampMs: Long = System.currentTimeMillis()
)
