/*
 * Immutable value for one computed camera shot, covering position, heading, gimbal angle, focus,
 * lens settings and frame size, compared by all twelve fields.
 */
package lv.sybevex.poleinspection.model

data class ResolvedInspectionShot(
    val waypointName: String,
    val lockedPosition: GeoPoint,
    val yawDeg: Double,
    val gimbalPitchDeg: Double,
    val focusDistanceM: Double,
    val horizontalTargetDistanceM: Double,
    val verticalDownM: Double,
    val cameraType: InspectionCameraType,
    val opticalFocalLengthMm: Double,
    val zoomRatio: Double,
    val frameWidthM: Double,
    val frameHeightM: Double
)
