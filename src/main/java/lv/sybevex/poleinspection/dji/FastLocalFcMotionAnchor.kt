/*
 * Pairs a navigation position with the matching flight-controller position.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.GeoPoint

internal data class FastLocalFcMotionAnchor(
    val navigationPosition: GeoPoint,
    val fcPosition: GeoPoint,
)
