package lv.sybevex.poleinspection.mission

import lv.sybevex.poleinspection.model.InspectionCameraType

/**
 * Built only by OpticalCameraPlanner; both frame sizes equal the wide frame divided by zoomRatio.
 */
data class OpticalCameraChoice(
    /** Approximate family of camera for the wide/medium/tele labels. */
    val cameraType: InspectionCameraType,
    /** Equivalent full-frame focal length shown to the pilot. */
    val equivalentFocalMm: Double,
    /** Real zoom/crop factor where 1.0 is the wide source frame. */
    val zoomRatio: Double,
    /** Estimated cropped horizontal frame width at the inspection distance. */
    val frameWidthM: Double,
    /** Estimated cropped vertical frame height at the inspection distance. */
    val frameHeightM: Double,
)
