/*
 * One runtime event: type, title and message are always set; seconds, waypoint fields and the RTK
 * snapshot default to null.
 */
package lv.sybevex.poleinspection.model

data class InspectionRuntimeEvent(
    val type: InspectionRuntimeEventType,
    val title: String,
    val message: String,
    val seconds: Int? = null,
    val waypointIndex: Int? = null,
    val totalWaypoints: Int? = null,
    val waypointName: String? = null,
    val rtk: RtkHealthSnapshot? = null,
)
