/*
 * One reading for SafetyMonitor.evaluate, which uses stateReadOk and both positions; speedMs and
 * rtkStatus go unread there.
 */
package lv.sybevex.poleinspection.safety

import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.RtkStatus

data class SafetySnapshot(
    val dronePosition: GeoPoint?,
    val homePosition: GeoPoint?,
    val speedMs: Double?,
    val rtkStatus: RtkStatus?,
    val stateReadOk: Boolean
)
