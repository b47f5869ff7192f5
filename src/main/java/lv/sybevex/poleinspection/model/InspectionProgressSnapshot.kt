/*
 * Immutable progress read: runtime state, route and loop flags, current waypoint position and
 * name, and this point's photo flags.
 */
package lv.sybevex.poleinspection.model

data class InspectionProgressSnapshot(
    val state: InspectionRuntimeState,
    val routeLoaded: Boolean,
    val loopActive: Boolean,
    val currentWaypointIndex: Int,
    val totalWaypoints: Int,
    val currentWaypointName: String?,
    val currentPointPhotoCaptured: Boolean,
    val currentPointManualPhotoCaptured: Boolean,
    val positionMode: InspectionPositionMode?,
)
