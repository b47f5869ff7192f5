/*
 * Immutable record of one flight-safety event shown to or logged for the operator.
 */
package lv.sybevex.poleinspection.model

/**
 * Snapshot may be null; waypoint fields default to null, and timestampMs defaults to construction
 * time.
 */
data class FlightSafetyEvent(
    val context: FlightSafetyContext,
    val title: String,
    val message: String,
    val targetLabel: String,
    val snapshot: PerceptionSafetySnapshot?,
    val waypointIndex: Int? = null,
    val totalWaypoints: Int? = null,
    val timestampMs: Long = System.currentTimeMillis()
)
