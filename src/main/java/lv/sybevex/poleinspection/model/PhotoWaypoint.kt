/*
 * Holds the settings for one photo stop: the position to stand at, the points to face and aim the
 * camera at, and how the shot is taken.
 */
package lv.sybevex.poleinspection.model

/**
 * cameraTarget defaults to the headingTarget given in the same call, so both aim at one point
 * unless cameraTarget is set; by default the stop takes a photo after a 2-second hover.
 */
data class PhotoWaypoint(
    val name: String,
    val position: GeoPoint,
    val headingTarget: GeoPoint,
    val cameraTarget: GeoPoint = headingTarget,
    val gimbalPitchDeg: Double,
    val headingDeg: Double? = null,
    val focusDistanceM: Double? = null,
    val cameraType: InspectionCameraType = InspectionCameraType.WIDE,
    val opticalFocalLengthMm: Double = 24.0,
    val requiredFrameSizeM: Double? = null,
    val frameConstraint: InspectionFrameConstraint = InspectionFrameConstraint.NONE,
    val shotType: InspectionShotType = InspectionShotType.SIDE_TOP,
    val forceWideCamera: Boolean = false,
    val yawStrategy: InspectionYawStrategy = InspectionYawStrategy.TRACK_TARGET,
    val stationId: String? = null,
    val centerRtkStatus: RtkStatus = RtkStatus.FIX,
    val centerHorizontalAccuracyM: Double? = null,
    val takePhoto: Boolean = true,
    val hoverSeconds: Int = 2
)
