/*
 * Turns a required frame size at a given distance into a zoom ratio measured against the wide
 * source camera, and returns that ratio with the resulting frame dimensions, equivalent focal
 * length and camera family. The public entry points fix which dimension must fit, the safety
 * margin and the fallback ratio, then delegate to chooseExactZoomThatFits or directly to
 * choiceForZoom. Frame size comes from pinhole geometry: the wide frame at the distance is
 * computed from the diagonal field of view and aspect ratio, then divided by the zoom. The medium
 * and tele anchors are focal-length ratios taken once from params at construction.
 */
package lv.sybevex.poleinspection.mission

import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.sqrt
import kotlin.math.tan
import lv.sybevex.poleinspection.model.InspectionCameraParams
import lv.sybevex.poleinspection.model.InspectionCameraType
import lv.sybevex.poleinspection.model.InspectionFrameConstraint

/**
 * Optical model for inspection photos.
 *
 * Every zoom state is a real crop/zoom ratio from the wide source camera, solved
 * directly from the required frame size and quantized to 0.1× increments.
 */
class OpticalCameraPlanner(
    private val params: InspectionCameraParams,
) {
    companion object {
        /** Inspection zoom range. */
        const val MIN_ZOOM_RATIO = 1.0
        const val MAX_INSPECTION_ZOOM_RATIO = 7.0

        /** Zoom increment. */
        const val ZOOM_RESOLUTION = 0.1

        /**
         * Lets a product such as 2.9999999 floor to the 3.0 step instead of 2.9.
         */
        private const val ROUNDING_EPSILON = 0.000000001
        /**
         * Raw ratios up to 1.05 snap to exactly 1.0, the threshold cameraTypeForZoom also uses for
         * WIDE.
         */
        private const val WIDE_SOURCE_EPSILON = 0.05
    }

    /**
     * Ratios of equivalent focal lengths, e.g. 70 mm over 24 mm gives about 2.92; they are not
     * clamped here, choiceForZoom clamps them to 1.0 to 7.0.
     */
    private val mediumAnchorZoom = params.mediumEquivalentFocalMm / params.wideEquivalentFocalMm
    private val teleAnchorZoom = params.teleEquivalentFocalMm / params.wideEquivalentFocalMm

    /**
     * Fits the side frame height; if that height is not positive, the medium anchor is used
     * instead.
     */
    fun chooseForSidePhoto(focusDistanceM: Double): OpticalCameraChoice =
        chooseExactZoomThatFits(
            distanceM = focusDistanceM,
            requiredFrameSizeM = params.sideFrameHeightM,
            frameConstraint = InspectionFrameConstraint.HEIGHT,
            frameSafetyMargin = params.defaultFrameSafetyMargin,
            fallbackZoomRatio = mediumAnchorZoom,
        )

    /**
     * Fits the nadir frame width, falling back to the wide frame when no usable width is set.
     */
    fun chooseForNadirPhoto(distanceM: Double): OpticalCameraChoice =
        chooseExactZoomThatFits(
            distanceM = distanceM,
            requiredFrameSizeM = params.nadirFrameWidthM,
            frameConstraint = InspectionFrameConstraint.WIDTH,
            frameSafetyMargin = params.defaultFrameSafetyMargin,
            fallbackZoomRatio = MIN_ZOOM_RATIO,
        )

    fun wideForOuterRing(distanceM: Double): OpticalCameraChoice =
        choiceForZoom(zoomRatio = MIN_ZOOM_RATIO, distanceM = distanceM)

    fun chooseForResolvedShot(
        distanceM: Double,
        requiredFrameSizeM: Double?,
        frameConstraint: InspectionFrameConstraint,
        preferredCameraType: InspectionCameraType,
        forceWideCamera: Boolean,
        frameSafetyMargin: Double,
    ): OpticalCameraChoice {
        // Forcing wide ignores the required size, the constraint and the preferred type.
        if (forceWideCamera) return choiceForZoom(zoomRatio = MIN_ZOOM_RATIO, distanceM = distanceM)

        return chooseExactZoomThatFits(
            distanceM = distanceM,
            requiredFrameSizeM = requiredFrameSizeM,
            frameConstraint = frameConstraint,
            frameSafetyMargin = frameSafetyMargin,
            fallbackZoomRatio = zoomForCameraType(preferredCameraType),
        )
    }

    fun choiceForType(cameraType: InspectionCameraType, distanceM: Double): OpticalCameraChoice =
        choiceForZoom(zoomRatio = zoomForCameraType(cameraType), distanceM = distanceM)

    /**
     * Solves the zoom needed to fit the required frame size and then quantizes to a pilot-visible
     * 0.1× step that still FITS. Rounding down is intentional: rounding up would make the frame
     * geometrically narrower, so clipping could return.
     */
    private fun chooseExactZoomThatFits(
        distanceM: Double,
        requiredFrameSizeM: Double?,
        frameConstraint: InspectionFrameConstraint,
        frameSafetyMargin: Double,
        fallbackZoomRatio: Double,
    ): OpticalCameraChoice {
        // A NaN size passes this check because NaN <= 0 is false, and later yields a NaN raw zoom
        // that quantizes to 1.0. The fallback is quantized too, so a 2.92 anchor becomes 2.9.
        val requiredSize = requiredFrameSizeM
            ?.takeIf { !(it <= 0.0) }
            ?.takeIf { frameConstraint != InspectionFrameConstraint.NONE }
            ?: return choiceForZoom(
                zoomRatio = quantizeSafeZoom(fallbackZoomRatio),
                distanceM = distanceM,
            )

        // A margin below 1.0 counts as 1.0, so the target size never shrinks.
        val safeRequiredSize = requiredSize * frameSafetyMargin.coerceAtLeast(1.0)
        val wide = choiceForZoom(zoomRatio = MIN_ZOOM_RATIO, distanceM = distanceM)
        val wideSize = when (frameConstraint) {
            InspectionFrameConstraint.WIDTH -> wide.frameWidthM
            InspectionFrameConstraint.HEIGHT -> wide.frameHeightM
            // Kept only so the when is exhaustive; NONE has already returned through the fallback
            // above.
            InspectionFrameConstraint.NONE -> safeRequiredSize
        }

        // Example: wide width 10 m, required 3 m with margin 1.1 gives 3.3 m and a raw zoom of
        // 3.03, which floors to 3.0 and a 3.33 m frame that still covers 3.3 m. A target larger
        // than the wide frame gives a raw zoom below 1 and is clamped to 1.0.
        val rawZoom = wideSize / safeRequiredSize
        val desiredZoom = quantizeSafeZoom(rawZoom)
        return choiceForZoom(zoomRatio = desiredZoom, distanceM = distanceM)
    }

    /**
     * Continuous real zoom/crop model from the wide source camera.
     * Zooming in narrows the rectangle immediately.
     */
    private fun choiceForZoom(zoomRatio: Double, distanceM: Double): OpticalCameraChoice {
        // A 1 cm distance floor keeps frame sizes positive for zero or negative input.
        val safeDistance = distanceM.coerceAtLeast(0.01)
        val safeZoom = zoomRatio.coerceIn(MIN_ZOOM_RATIO, MAX_INSPECTION_ZOOM_RATIO)

        val wideHorizontalDeg = diagonalToHorizontalFovDeg(params.wideDiagonalFovDeg)
        val wideVerticalDeg = diagonalToVerticalFovDeg(params.wideDiagonalFovDeg)

        // Frame width = 2 × distance × tan(half angle); at 10 m with 70° this is about 14.0 m.
        val wideWidth = 2.0 * safeDistance * tan(Math.toRadians(wideHorizontalDeg) / 2.0)
        val wideHeight = 2.0 * safeDistance * tan(Math.toRadians(wideVerticalDeg) / 2.0)

        return OpticalCameraChoice(
            cameraType = cameraTypeForZoom(safeZoom),
            equivalentFocalMm = params.wideEquivalentFocalMm * safeZoom,
            zoomRatio = safeZoom,
            frameWidthM = wideWidth / safeZoom,
            frameHeightM = wideHeight / safeZoom,
        )
    }

    private fun quantizeSafeZoom(rawZoomRatio: Double): Double {
        // Non-finite ratios fall back to the wide frame rather than reaching floor.
        if (rawZoomRatio.isInfinite() || rawZoomRatio.isNaN()) return MIN_ZOOM_RATIO
        val clamped = rawZoomRatio.coerceIn(MIN_ZOOM_RATIO, MAX_INSPECTION_ZOOM_RATIO)
        if (clamped <= MIN_ZOOM_RATIO + WIDE_SOURCE_EPSILON) return MIN_ZOOM_RATIO
        return floor((clamped + ROUNDING_EPSILON) / ZOOM_RESOLUTION)
            .times(ZOOM_RESOLUTION)
            .coerceIn(MIN_ZOOM_RATIO, MAX_INSPECTION_ZOOM_RATIO)
    }

    /** Maps a zoom ratio to the nearest camera family. */
    private fun cameraTypeForZoom(zoomRatio: Double): InspectionCameraType = when {
        // Zooms above 1.05 and below the midpoint of the two anchors count as MEDIUM; everything
        // from that midpoint up counts as TELE.
        zoomRatio <= 1.05 -> InspectionCameraType.WIDE
        zoomRatio < (mediumAnchorZoom + teleAnchorZoom) / 2.0 -> InspectionCameraType.MEDIUM
        else -> InspectionCameraType.TELE
    }

    private fun zoomForCameraType(cameraType: InspectionCameraType): Double = when (cameraType) {
        InspectionCameraType.WIDE -> MIN_ZOOM_RATIO
        InspectionCameraType.MEDIUM -> mediumAnchorZoom
        InspectionCameraType.TELE -> teleAnchorZoom
    }

    private fun diagonalToHorizontalFovDeg(diagonalFovDeg: Double): Double {
        val diagonalRad = Math.toRadians(diagonalFovDeg)
        val diagonalLen = sqrt(
            params.frameAspectWidth * params.frameAspectWidth +
                params.frameAspectHeight * params.frameAspectHeight,
        )
        // Uses tan(h/2) = tan(d/2) × width / diagonal; for a 4:3 aspect the diagonal is 5, so the
        // width factor is 0.8.
        return Math.toDegrees(2.0 * atan(tan(diagonalRad / 2.0) * params.frameAspectWidth / diagonalLen))
    }

    private fun diagonalToVerticalFovDeg(diagonalFovDeg: Double): Double {
        val diagonalRad = Math.toRadians(diagonalFovDeg)
        val diagonalLen = sqrt(
            params.frameAspectWidth * params.frameAspectWidth +
                params.frameAspectHeight * params.frameAspectHeight,
        )
        // Same relation with the height side; a 4:3 aspect gives a factor of 0.6.
        return Math.toDegrees(2.0 * atan(tan(diagonalRad / 2.0) * params.frameAspectHeight / diagonalLen))
    }
}
