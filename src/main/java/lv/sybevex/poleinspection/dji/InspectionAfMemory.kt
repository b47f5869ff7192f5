package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.common.CameraLensType
import lv.sybevex.poleinspection.model.GeoPoint

/**
 * Immutable focus-distance record for one lens and zoom ratio, with optional station id, locked
 * position and millisecond timestamp.
 */
internal data class InspectionAfMemory(
    val lensType: CameraLensType,
    val zoomRatio: Double,
    val focusDistanceM: Double,
    val stationId: String?,
    val lockedPosition: GeoPoint,
    val timestampMs: Long,
)
