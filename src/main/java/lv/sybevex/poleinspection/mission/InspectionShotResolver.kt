/*
 * Turns a planned photo waypoint and the drone's actual position into the final shot settings.
 * resolve measures the horizontal and vertical offset to the camera target and combines them into
 * a slant distance. It then derives gimbal pitch and yaw from the actual position, and asks the
 * camera planner for a camera and zoom that fit the required frame at that distance. resolveYawDeg
 * and resolveGimbalPitchDeg can also be called on their own.
 */
package lv.sybevex.poleinspection.mission

import kotlin.math.atan2
import kotlin.math.hypot

import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionCameraParams
import lv.sybevex.poleinspection.model.InspectionShotType
import lv.sybevex.poleinspection.model.InspectionYawStrategy
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.ResolvedInspectionShot
import lv.sybevex.poleinspection.util.GeoUtils

class InspectionShotResolver(
    cameraParams: InspectionCameraParams = InspectionCameraParams()
) {
    /**
     * A single planner built from the constructor's camera parameters is reused by every resolve
     * call.
     */
    private val cameraPlanner = OpticalCameraPlanner(cameraParams)

    fun resolve(
        waypoint: PhotoWaypoint,
        actualPosition: GeoPoint,
        frameSafetyMargin: Double
    ): ResolvedInspectionShot {
        // deltaAltitudeM is positive when the drone is above the target. For example, 30 m
        // horizontal and 40 m above give a slant distance of 50 m.
        val distance2DM = GeoUtils.distanceMeters(actualPosition, waypoint.cameraTarget)
        val deltaAltitudeM = actualPosition.altM - waypoint.cameraTarget.altM
        val slantDistanceM = hypot(distance2DM, deltaAltitudeM)

        val gimbalPitchDeg = resolveGimbalPitchDeg(
            waypoint = waypoint,
            actualPosition = actualPosition
        )

        val yawDeg = resolveYawDeg(
            waypoint = waypoint,
            actualPosition = actualPosition
        )

        // The camera is chosen for the slant distance, not the horizontal one, so a steep view
        // counts its full line-of-sight length.
        val camera = cameraPlanner.chooseForResolvedShot(
            distanceM = slantDistanceM,
            requiredFrameSizeM = waypoint.requiredFrameSizeM,
            frameConstraint = waypoint.frameConstraint,
            preferredCameraType = waypoint.cameraType,
            forceWideCamera = waypoint.forceWideCamera,
            frameSafetyMargin = frameSafetyMargin
        )

        // The focus distance is the slant distance. verticalDownM keeps its sign, so it is
        // negative when the drone is below the target.
        return ResolvedInspectionShot(
            waypointName = waypoint.name,
            lockedPosition = actualPosition,
            yawDeg = yawDeg,
            gimbalPitchDeg = gimbalPitchDeg,
            focusDistanceM = slantDistanceM,
            horizontalTargetDistanceM = distance2DM,
            verticalDownM = deltaAltitudeM,
            cameraType = camera.cameraType,
            opticalFocalLengthMm = camera.equivalentFocalMm,
            zoomRatio = camera.zoomRatio,
            frameWidthM = camera.frameWidthM,
            frameHeightM = camera.frameHeightM
        )
    }

    fun resolveYawDeg(
        waypoint: PhotoWaypoint,
        actualPosition: GeoPoint
    ): Double {
        // For fixed yaw or nadir shots, the actual position is ignored. The planned headingDeg is
        // used, or, when it is null, the bearing from the planned position to headingTarget.
        if (waypoint.yawStrategy == InspectionYawStrategy.FIXED || waypoint.shotType == InspectionShotType.NADIR) {
            return GeoUtils.normalizeAzimuth(
                waypoint.headingDeg
                    ?: GeoUtils.bearingBetween(waypoint.position, waypoint.headingTarget)
            )
        }

        // Too close to the heading target for a stable bearing: fall back to the planned heading
        return if (GeoUtils.distanceMeters(actualPosition, waypoint.headingTarget) < 0.1) {
            GeoUtils.normalizeAzimuth(
                waypoint.headingDeg
                    ?: GeoUtils.bearingBetween(waypoint.position, waypoint.headingTarget)
            )
        } else {
            // Otherwise the bearing is recomputed from where the drone actually is, so drift from
            // the planned position still points at headingTarget.
            GeoUtils.bearingBetween(actualPosition, waypoint.headingTarget)
        }
    }

    fun resolveGimbalPitchDeg(
        waypoint: PhotoWaypoint,
        actualPosition: GeoPoint
    ): Double {
        if (waypoint.shotType == InspectionShotType.NADIR) {
            // A nadir shot always looks straight down, whatever the drone's position.
            return -90.0
        }

        val distance2DM = GeoUtils.distanceMeters(actualPosition, waypoint.cameraTarget)
        val deltaAltitudeM = actualPosition.altM - waypoint.cameraTarget.altM

        if (distance2DM < 0.01) {
            // Within 1 cm horizontally, atan2 gives only ±90 degrees, so the planned pitch,
            // clamped to the same range, is used instead.
            return waypoint.gimbalPitchDeg.coerceIn(-90.0, 20.0)
        }

        // Example: 10 m above and 10 m away gives -45 degrees. A drone 5 m below at 5 m would give
        // +45, which is clamped to 20.
        return (-Math.toDegrees(atan2(deltaAltitudeM, distance2DM)))
            .coerceIn(-90.0, 20.0)
    }
}
