/*
 * Describes one pole to inspect; every field is fixed except status, which stays mutable.
 */
package lv.sybevex.poleinspection.model

import kotlin.ranges.ClosedRange

/**
 * By default sideAltitudeM copies approx.altM and enabledSectorsDeg holds one full 0–360 degree
 * range.
 */
data class Pole(
    val id: String,
    val approx: GeoPoint,
    val lineAzimuthDeg: Double,
    val poleTopAltM: Double? = null,
    val inspectionRadiusM: Double = 12.0,
    val sideAltitudeM: Double = approx.altM,
    val enabledSectorsDeg: List<ClosedRange<Double>> = listOf(0.0..360.0),
    val dataset: String? = null,
    val toId: String? = null,
    var status: PoleStatus = PoleStatus.PENDING
)
