/*
 * Passes a confirmed camera-tap target and its fly distance unchanged to flyToCameraTapTarget.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.GeoPoint

internal suspend fun MainActivity.confirmCameraTapFly(
    target: GeoPoint,
    flyDistanceM: Double
) {
    flyToCameraTapTarget(
        target = target,
        flyDistanceM = flyDistanceM
    )
}
