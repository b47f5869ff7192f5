/*
 * Builds the ordered photo waypoint list for inspecting one pole: a nadir shot above the confirmed
 * centre, three close stations set 120° apart that each take a top and a bottom photo from one
 * position, and two far wide-angle shots on opposite sides along the line azimuth.
 * createInspectionRoute works out radii, frame sizes and target altitudes from the overrides, the
 * confirmed centre and the pole record, then passes them to addCloseSidePair and createShot. Those
 * pick a camera through an OpticalCameraPlanner and fill in heading, pitch and focus. All
 * altitudes share the relative frame of the confirmed centre's altM. The nine waypoints are
 * returned in the order they are appended, which matches the numbers in their names.
 */
package lv.sybevex.poleinspection.mission

import android.util.Log
import lv.sybevex.poleinspection.model.ConfirmedPoleCenter
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionCameraParams
import lv.sybevex.poleinspection.model.InspectionFlightTuning
import lv.sybevex.poleinspection.model.InspectionFrameConstraint
import lv.sybevex.poleinspection.model.InspectionShotType
import lv.sybevex.poleinspection.model.InspectionYawStrategy
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.RtkStatus
import lv.sybevex.poleinspection.model.SafetyLimits
import lv.sybevex.poleinspection.util.GeoUtils
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class PoleRoutePlanner(
    private val limits: SafetyLimits,
    private val cameraParams: InspectionCameraParams = InspectionCameraParams()
) {
    /**
     * Checks both radii in createInspectionRoute; a failed Result is rethrown there, so a route is
     * never returned with a rejected radius.
     */
    private val validator = SafetyValidator(limits)
    private val cameraPlanner = OpticalCameraPlanner(cameraParams)

    /**
     * Each null override falls back to a default. Throws if either radius fails validation or if
     * the centre's stored altitude is not finite.
     */
    fun createInspectionRoute(
        pole: Pole,
        center: ConfirmedPoleCenter,
        closeRadiusOverrideM: Double? = null,
        farRadiusOverrideM: Double? = null,
        sideFrameHeightOverrideM: Double? = null,
        nadirFrameWidthOverrideM: Double? = null,
        bottomFrameHeightOverrideM: Double? = null,
        topTargetDownCorrectionM: Double? = null,
        bottomTargetUpCorrectionM: Double? = null
    ): List<PhotoWaypoint> {
        // Overrides are floored at 1 m (0.4 becomes 1.0), and a null override keeps the
        // constructor value; copy leaves the shared cameraParams field untouched.
        val activeCameraParams = cameraParams.copy(
            sideFrameHeightM = sideFrameHeightOverrideM?.coerceAtLeast(1.0) ?: cameraParams.sideFrameHeightM,
            nadirFrameWidthM = nadirFrameWidthOverrideM?.coerceAtLeast(1.0) ?: cameraParams.nadirFrameWidthM
        )
        // Derived from the active params, so it keeps any nadir width override; only the side
        // frame height used for SIDE_BOTTOM shots can differ.
        val bottomCameraParams = activeCameraParams.copy(
            sideFrameHeightM = bottomFrameHeightOverrideM?.coerceAtLeast(1.0) ?: activeCameraParams.sideFrameHeightM
        )
        val activeCameraPlanner = OpticalCameraPlanner(activeCameraParams)
        val bottomCameraPlanner = OpticalCameraPlanner(bottomCameraParams)
        // The floor is applied before validation, so a pole radius of 3 m with a 5 m minimum
        // becomes 5 m; the far ring defaults to 15 m.
        val closeRadiusM = (closeRadiusOverrideM ?: pole.inspectionRadiusM).coerceAtLeast(limits.minInspectionRadiusM)
        val farRadiusM = (farRadiusOverrideM ?: 15.0).coerceAtLeast(limits.minInspectionRadiusM)

        validator.validateRadius(closeRadiusM).getOrThrow()
        validator.validateRadius(farRadiusM).getOrThrow()

        // Augstumi ir DJI relatīvais ALT.
        // topRel = virsotne; groundRel = virsotne - masta garums.
        // Garumam primārais avots ir estimated_pole_length_m.
        val topRelRaw = center.estimatedPoleTopAltM ?: pole.poleTopAltM ?: 10.0
        // takeIf rejects NaN, infinite, zero and negative lengths, so only a usable measurement
        // replaces the fallback constant.
        val measuredPoleLengthM = center.estimatedPoleLengthM?.takeIf { it.isFinite() && it > 0.0 }
        val poleLengthM = measuredPoleLengthM ?: InspectionFlightTuning.FALLBACK_POLE_LENGTH_M
        // Ja estimated_pole_length_m nav derīgs, kļūdu nemetam.
        // Fallback pieņem poleLengthM = 10 m, tad groundRel = topRel - 10.
        val groundRel = topRelRaw - poleLengthM

        // Every station flies at this one altitude, so all pitch and focus values below are
        // measured from it.
        val inspectionAltM = center.center.altM.takeIf { it.isFinite() }
            ?: throw IllegalStateException("Saglabātais DJI relatīvais ALT nav derīgs: ${center.center.altM}")

        // Worked example with topRel 10 and a 10 m length: groundRel is 0, the top target is 10 −
        // 1 = 9, the far exit target is 9 − 1.5 = 7.5, and the bottom target is 0 + 0 = 0.
        val topTargetDownCorrectionM = topTargetDownCorrectionM ?: 1.0
        val bottomTargetUpCorrectionM = bottomTargetUpCorrectionM ?: 0.0
        val topTargetAltM = topRelRaw - topTargetDownCorrectionM
        val farExitTargetAltM = topTargetAltM - 1.5
        val bottomTargetAltM = groundRel + bottomTargetUpCorrectionM

        Log.i(
            "PoleGeometry",
            "${pole.id} | topRel=${"%.2f".format(topRelRaw)}m, poleLengthMeasured=${measuredPoleLengthM?.let { "%.2f".format(it) } ?: "nav"}m, poleLengthUsed=${"%.2f".format(poleLengthM)}m, groundRel=${"%.2f".format(groundRel)}m, bottomTargetRel=${"%.2f".format(bottomTargetAltM)}m"
        )

        val lineAzimuth = GeoUtils.normalizeAzimuth(pole.lineAzimuthDeg)
        val oppositeAzimuth = GeoUtils.normalizeAzimuth(lineAzimuth + 180.0)

        // Worked out once and shared by all three side pairs, since every close station has the
        // same radius and altitude. With altitude 12, radius 5 and top target 9, the result is
        // about −31°.
        val closeTopGimbalPitchDeg = pitchToTarget(inspectionAltM, topTargetAltM, closeRadiusM)
        val closeBottomGimbalPitchDeg = pitchToTarget(inspectionAltM, bottomTargetAltM, closeRadiusM)
        val farGimbalPitchDeg = pitchToTarget(inspectionAltM, farExitTargetAltM, farRadiusM)

        // These targets keep the centre's latitude and longitude and change only altitude, so the
        // bearing from any station to them points at the pole centre.
        val topTarget = center.center.copy(altM = topTargetAltM)
        val farExitTarget = center.center.copy(altM = farExitTargetAltM)
        val sideBottomTarget = center.center.copy(altM = bottomTargetAltM)

        val route = mutableListOf<PhotoWaypoint>()

        // 01: NADIR foto virs centra; otrs punkts ir 10 m līnijas virzienā.
        val nadirFallbackTarget = pointAhead(center.center, lineAzimuth, 10.0, inspectionAltM)
        // The horizontal distance is zero, so focus equals the vertical gap to the top target, for
        // example 12 − 9 = 3 m.
        val nadirCameraDistanceM = focusDistanceM(inspectionAltM, topTargetAltM, 0.0)
        val nadirCamera = activeCameraPlanner.chooseForNadirPhoto(nadirCameraDistanceM)

        Log.i(
            "PoleCamera",
            "NADIR | camera=${nadirCamera.cameraType} zoom=${"%.1f".format(nadirCamera.zoomRatio)}x " +
                    "focal=${nadirCamera.equivalentFocalMm}mm focus=${"%.1f".format(nadirCameraDistanceM)}m " +
                    "frame=${format1(nadirCamera.frameWidthM)}x${format1(nadirCamera.frameHeightM)}m"
        )

        // Unlike the side shots, the nadir waypoint has a fixed yaw along the line and a
        // straight-down gimbal, and it is sized by frame width, not height.
        route += PhotoWaypoint(
            name = "${pole.id}_01_NADIR_CENTER",
            position = center.center.copy(altM = inspectionAltM),
            headingTarget = topTarget,
            gimbalPitchDeg = -90.0,
            headingDeg = lineAzimuth,
            focusDistanceM = nadirCameraDistanceM,
            cameraType = nadirCamera.cameraType,
            opticalFocalLengthMm = nadirCamera.equivalentFocalMm,
            requiredFrameSizeM = activeCameraParams.nadirFrameWidthM,
            frameConstraint = InspectionFrameConstraint.WIDTH,
            shotType = InspectionShotType.NADIR,
            forceWideCamera = false,
            yawStrategy = InspectionYawStrategy.FIXED,
            stationId = "${pole.id}_NADIR_CENTER",
            centerRtkStatus = center.rtkStatus,
            centerHorizontalAccuracyM = center.horizontalAccuracyM
        )

        // The first pair stands on the side opposite the line azimuth; with a line azimuth of 30°
        // that station is at bearing 210°.
        addCloseSidePair(route, pole, center.center, oppositeAzimuth, "02_SIDE_1", inspectionAltM, closeRadiusM, topTarget, sideBottomTarget, closeTopGimbalPitchDeg, closeBottomGimbalPitchDeg, activeCameraPlanner, activeCameraParams, bottomCameraPlanner, bottomCameraParams, center.rtkStatus, center.horizontalAccuracyM)

        // 04: tāls platleņķa skats pretēji līnijas virzienam; gimbals uz punktu 1,5 m zem augšējā mērķa.
        val farExitPosition = GeoUtils.pointAtDistanceAndBearing(center.center, farRadiusM, oppositeAzimuth, inspectionAltM)
        // The outer-wide flag makes createShot force the wide camera and drop the frame-size
        // constraint.
        route += createShot("${pole.id}_04_FAR_LINE_VIEW", farExitPosition, farExitTarget, farGimbalPitchDeg, farRadiusM, activeCameraPlanner, activeCameraParams, shotType = InspectionShotType.OUTER_WIDE, stationId = "${pole.id}_04_FAR_LINE_VIEW", rtkStatus = center.rtkStatus, horizontalAccuracyM = center.horizontalAccuracyM, preferOuterWideForUniformGsdM = true)

        // Offsets of 120° and 240° from the first pair spread the three close stations evenly
        // around the pole.
        addCloseSidePair(route, pole, center.center, GeoUtils.normalizeAzimuth(oppositeAzimuth + 120.0), "05_SIDE_2", inspectionAltM, closeRadiusM, topTarget, sideBottomTarget, closeTopGimbalPitchDeg, closeBottomGimbalPitchDeg, activeCameraPlanner, activeCameraParams, bottomCameraPlanner, bottomCameraParams, center.rtkStatus, center.horizontalAccuracyM)

        addCloseSidePair(route, pole, center.center, GeoUtils.normalizeAzimuth(oppositeAzimuth + 240.0), "07_SIDE_3", inspectionAltM, closeRadiusM, topTarget, sideBottomTarget, closeTopGimbalPitchDeg, closeBottomGimbalPitchDeg, activeCameraPlanner, activeCameraParams, bottomCameraPlanner, bottomCameraParams, center.rtkStatus, center.horizontalAccuracyM)

        // 09: tāls platleņķa skats līnijas virzienā; gimbals uz to pašu punktu 1,5 m zem augšējā mērķa.
        val exitBackPosition = GeoUtils.pointAtDistanceAndBearing(center.center, farRadiusM, lineAzimuth, inspectionAltM)
        route += createShot("${pole.id}_09_EXIT_BACK_VIEW", exitBackPosition, farExitTarget, farGimbalPitchDeg, farRadiusM, activeCameraPlanner, activeCameraParams, shotType = InspectionShotType.OUTER_WIDE, stationId = "${pole.id}_09_EXIT_BACK_VIEW", rtkStatus = center.rtkStatus, horizontalAccuracyM = center.horizontalAccuracyM, preferOuterWideForUniformGsdM = true)

        return route
    }

    /**
     * Appends two waypoints at the same position with the same stationId, top shot first, then
     * bottom shot. Each shot uses its own planner and params, so the bottom shot can use a
     * different frame height.
     */
    private fun addCloseSidePair(
        route: MutableList<PhotoWaypoint>,
        pole: Pole,
        center: GeoPoint,
        yawBearingDeg: Double,
        shotPrefix: String,
        inspectionAltM: Double,
        closeRadiusM: Double,
        topTarget: GeoPoint,
        sideBottomTarget: GeoPoint,
        closeTopGimbalPitchDeg: Double,
        closeBottomGimbalPitchDeg: Double,
        closeCameraPlanner: OpticalCameraPlanner,
        closeCameraParams: InspectionCameraParams,
        bottomCameraPlanner: OpticalCameraPlanner,
        bottomCameraParams: InspectionCameraParams,
        centerRtkStatus: RtkStatus,
        centerHorizontalAccuracyM: Double?
    ) {
        // Both shots of the pair reuse this position, so only the gimbal pitch and camera choice
        // differ between them.
        val position = GeoUtils.pointAtDistanceAndBearing(center, closeRadiusM, yawBearingDeg, inspectionAltM)

        // SIDE_TOP uzņem pirmo; gimbals seko augšējam mērķim.
        route += createShot("${pole.id}_${shotPrefix}_TOP", position, topTarget, closeTopGimbalPitchDeg, closeRadiusM, closeCameraPlanner, closeCameraParams, shotType = InspectionShotType.SIDE_TOP, stationId = "${pole.id}_${shotPrefix}", rtkStatus = centerRtkStatus, horizontalAccuracyM = centerHorizontalAccuracyM)
        // SIDE_BOTTOM uzņem otro TAJĀ PAŠĀ pozīcijā; gimbals pagriežas uz apakšējo mērķi.
        // Katrai augstuma grupai izmanto savu tuva skata kameras iestatījumu SIDE_TOP/BOTTOM.
        route += createShot("${pole.id}_${shotPrefix}_BOTTOM", position, sideBottomTarget, closeBottomGimbalPitchDeg, closeRadiusM, bottomCameraPlanner, bottomCameraParams, shotType = InspectionShotType.SIDE_BOTTOM, stationId = "${pole.id}_${shotPrefix}", rtkStatus = centerRtkStatus, horizontalAccuracyM = centerHorizontalAccuracyM)
    }

    /**
     * Builds a waypoint that yaws toward its target. Focus is the straight-line distance to the
     * target, and the outer-wide flag switches both the camera choice and the frame constraint.
     */
    private fun createShot(
        name: String,
        position: GeoPoint,
        headingTarget: GeoPoint,
        gimbalPitchDeg: Double,
        horizontalDistanceM: Double,
        cameraPlanner: OpticalCameraPlanner,
        cameraParams: InspectionCameraParams,
        shotType: InspectionShotType,
        stationId: String,
        rtkStatus: RtkStatus,
        horizontalAccuracyM: Double?,
        preferOuterWideForUniformGsdM: Boolean = false
    ): PhotoWaypoint {
        // Slant range from the station to the target altitude, for example √(5² + 3²) ≈ 5.83 m for
        // a 5 m radius and a 3 m drop.
        val focusDistanceM = focusDistanceM(position.altM, headingTarget.altM, horizontalDistanceM)
        // Outer ring shots ask the planner for a wide camera; close shots let it pick one for the
        // side frame size.
        val camera = if (preferOuterWideForUniformGsdM) cameraPlanner.wideForOuterRing(focusDistanceM) else cameraPlanner.chooseForSidePhoto(focusDistanceM)

        Log.i(
            "PoleCamera",
            "$name | camera=${camera.cameraType} zoom=${"%.1f".format(camera.zoomRatio)}x " +
                    "focal=${camera.equivalentFocalMm}mm focus=${"%.1f".format(focusDistanceM)}m " +
                    "frame=${format1(camera.frameWidthM)}x${format1(camera.frameHeightM)}m"
        )

        // Close shots require the side frame height from the params passed in, while outer-wide
        // shots carry no required size and use constraint NONE.
        return PhotoWaypoint(
            name = name,
            position = position,
            headingTarget = headingTarget,
            gimbalPitchDeg = gimbalPitchDeg,
            headingDeg = bearingDeg(position, headingTarget),
            focusDistanceM = focusDistanceM,
            cameraType = camera.cameraType,
            opticalFocalLengthMm = camera.equivalentFocalMm,
            requiredFrameSizeM = if (preferOuterWideForUniformGsdM) null else cameraParams.sideFrameHeightM,
            frameConstraint = if (preferOuterWideForUniformGsdM) InspectionFrameConstraint.NONE else InspectionFrameConstraint.HEIGHT,
            shotType = shotType,
            forceWideCamera = preferOuterWideForUniformGsdM,
            yawStrategy = InspectionYawStrategy.TRACK_TARGET,
            stationId = stationId,
            centerRtkStatus = rtkStatus,
            centerHorizontalAccuracyM = horizontalAccuracyM
        )
    }

    /**
     * atan2 of the height gap over the horizontal distance, negated so that a target below the
     * aircraft gives a negative (downward) pitch. With a 12 m gap and 5 m distance the pitch is
     * about −67.4°.
     */
    private fun pitchToTarget(aircraftAltM: Double, targetAltM: Double, horizontalDistanceM: Double): Double {
        val angle = atan2(aircraftAltM - targetAltM, horizontalDistanceM)
        return -Math.toDegrees(angle)
    }

    /**
     * Formats using the default locale of String.format.
     */
    private fun format1(value: Double): String =
        String.format("%.1f", value)

    /**
     * Euclidean distance in the vertical plane; with zero horizontal distance it equals the
     * absolute height difference.
     */
    private fun focusDistanceM(aircraftAltM: Double, targetAltM: Double, horizontalDistanceM: Double): Double {
        val verticalDistanceM = aircraftAltM - targetAltM
        return sqrt(horizontalDistanceM * horizontalDistanceM + verticalDistanceM * verticalDistanceM)
    }

    private fun pointAhead(from: GeoPoint, bearingDeg: Double, distanceM: Double, altM: Double): GeoPoint =
        GeoUtils.pointAtDistanceAndBearing(from, distanceM, bearingDeg, altM)

    /**
     * Initial great-circle bearing from one point to the other. A target due north gives dLon = 0,
     * y = 0 and x > 0, so the bearing is 0°; a target due east on the equator gives x = 0 and y >
     * 0, so the bearing is 90°.
     */
    private fun bearingDeg(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = from.lat * PI / 180.0
        val lat2 = to.lat * PI / 180.0
        val dLon = (to.lon - from.lon) * PI / 180.0
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return GeoUtils.normalizeAzimuth(atan2(y, x) * 180.0 / PI)
    }
}
