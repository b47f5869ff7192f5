/*
 * Holds optional metadata for one photo log entry, putting the camera settings, pose and position
 * actually recorded next to their planned counterparts, along with arrival tolerances, position
 * errors, frame size and several mode and status strings.
 */
package lv.sybevex.poleinspection.mission

import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.PoleHeightMeasurement

/**
 * Every property defaults to null, so a caller names only the values it has and any field it omits
 * stays null. Actual and planned values sit in pairs, such as zoom with plannedZoom or yawDeg with
 * plannedYawDeg. As a data class it gets equals, hashCode and copy over all properties.
 */
data class PhotoLogExtra(
    val camera: String? = null,
    val lens: String? = null,
    val zoom: String? = null,
    val focusMode: String? = null,
    val focusDistanceM: Double? = null,
    val measuredPoleDistanceM: Double? = null,
    val poleHeightMeasurement: PoleHeightMeasurement? = null,
    val gimbalPitchDeg: Double? = null,
    val yawDeg: Double? = null,
    val droneState: DroneState? = null,
    val plannedCamera: String? = null,
    val plannedLens: String? = null,
    val plannedZoom: String? = null,
    val plannedFocusDistanceM: Double? = null,
    val plannedGimbalPitchDeg: Double? = null,
    val plannedYawDeg: Double? = null,
    val plannedPosition: GeoPoint? = null,
    val lockedPosition: GeoPoint? = null,
    val horizontalTargetDistanceM: Double? = null,
    val verticalDownM: Double? = null,
    val frameConstraint: String? = null,
    val shotType: String? = null,
    val stationId: String? = null,
    val reusedArrivalLock: Boolean? = null,
    val arrivalHorizontalToleranceM: Double? = null,
    val arrivalVerticalToleranceM: Double? = null,
    val actualFrameWidthM: Double? = null,
    val actualFrameHeightM: Double? = null,
    val horizontalPositionErrorM: Double? = null,
    val verticalPositionErrorM: Double? = null,
    val positionMode: String? = null,
    val reportedHorizontalAccuracyM: Double? = null,
    val captureMode: String? = null,
    val waypointStatus: String? = null,
)
