/*
 * Carries one waypoint's name, its index among all waypoints, and a distance in metres.
 */
package lv.sybevex.poleinspection.dji

data class InspectionMissionTargetEvent(
    val waypointName: String,
    val waypointIndex: Int,
    val totalWaypoints: Int,
    val distanceM: Double
)
