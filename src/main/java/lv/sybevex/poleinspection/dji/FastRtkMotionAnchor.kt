/*
 * Ties an RTK position to a flight-controller position, with monotonic nanosecond sample time and
 * optional millisecond interval.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.GeoPoint

internal data class FastRtkMotionAnchor(
    val rtkPosition: GeoPoint,
    val fcPosition: GeoPoint,
    val sampleMonotonicNs: Long,
    val sampleIntervalMs: Long?,
)
