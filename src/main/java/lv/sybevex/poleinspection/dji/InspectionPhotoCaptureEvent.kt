/*
 * Holds one immutable snapshot of a waypoint photo capture, setting planned values beside the ones
 * actually used for position, yaw, gimbal pitch, focus, camera and focal length, plus frame size,
 * position errors, tolerances and status strings.
 */
package lv.sybevex.poleinspection.dji

import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint

/**
 * Planned yaw, focus distance, camera type and focal length may be null while their actual
 * counterparts never are, so readers must handle a missing plan; the generated equals and copy
 * cover every property.
 */
data class InspectionPhotoCaptureEvent(
    val waypointName: String,
    val waypointIndex: Int,
    val totalWaypoints: Int,
    val timestampMs: Long,
    val droneState: DroneState?,
    val plannedPosition: GeoPoint,
    val lockedPosition: GeoPoint,
    val plannedYawDeg: Double?,
    val actualYawDeg: Double,
    val plannedGimbalPitchDeg: Double,
    val actualGimbalPitchDeg: Double,
    val plannedFocusDistanceM: Double?,
    val actualFocusDistanceM: Double,
    val plannedCameraType: String?,
    val actualCameraType: String,
    val plannedFocalLengthMm: Double?,
    val actualFocalLengthMm: Double,
    val actualZoomRatio: Double,
    val requiredFrameSizeM: Double?,
    val frameConstraint: String,
    val shotType: String,
    val stationId: String?,
    val reusedArrivalLock: Boolean,
    val arrivalHorizontalToleranceM: Double,
    val arrivalVerticalToleranceM: Double,
    val actualFrameWidthM: Double,
    val actualFrameHeightM: Double,
    val horizontalTargetDistanceM: Double,
    val verticalDownM: Double,
    val horizontalPositionErrorM: Double,
    val verticalPositionErrorM: Double,
    val positionMode: String,
    val reportedHorizontalAccuracyM: Double?,
    val captureMode: String,
    val waypointStatus: String
)
