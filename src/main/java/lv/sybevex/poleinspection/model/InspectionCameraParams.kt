/*
 * Immutable camera settings: frame sizes, diagonal fields of view and equivalent focal lengths for
 * wide, medium and tele, a 4:3 aspect and a 1.05 margin.
 */
package lv.sybevex.poleinspection.model

/**
 * Every field has a default, so callers override single values with named arguments or copy().
 */
data class InspectionCameraParams(
    val sideFrameHeightM: Double = 12.0,
    val nadirFrameWidthM: Double = 6.0,

    val wideDiagonalFovDeg: Double = 84.0,
    val mediumDiagonalFovDeg: Double = 35.0,
    val teleDiagonalFovDeg: Double = 15.0,

    val wideEquivalentFocalMm: Double = 24.0,
    val mediumEquivalentFocalMm: Double = 70.0,
    val teleEquivalentFocalMm: Double = 168.0,

    val frameAspectWidth: Double = 4.0,
    val frameAspectHeight: Double = 3.0,

    val defaultFrameSafetyMargin: Double = 1.05,
    val forceOuterRingWide: Boolean = true
)
