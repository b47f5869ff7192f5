/*
 * Groups the tunable values of an inspection flight into one immutable value object, so a whole
 * configuration can be passed around, compared and replaced as a unit. Some defaults are written
 * here as literals, and the rest come from constants on the tuning objects. Changing one of those
 * constants therefore changes the default for every instance built without that argument. Nothing
 * here reads or enforces the values; the code that consumes them decides what each one means.
 */
package lv.sybevex.poleinspection.model

/**
 * As a data class it gets value equality over all constructor properties and a copy method, so a
 * variant names only what changes: on a default instance, copy(innerRadiusM = 4.0) keeps
 * outerRadiusM at 15.0 and every other default. The constructor does no range or consistency
 * checks. innerRadiusM may exceed outerRadiusM, speeds and counts may be zero or negative, and
 * zoomMode accepts any string besides "auto". Callers that build instances from user input must
 * validate first. Int and Long fields take whole numbers, while Double fields allow fractions.
 */
data class InspectionFlightParams(
    val plannedHeightAbovePoleM: Double = 2.0,
    val innerRadiusM: Double = 3.0,
    val outerRadiusM: Double = 15.0,
    val transitSpeedMs: Double = 10.0,
    val safeTransitAltitudeM: Double = 30.0,
    val plannedTransitAltitudeCompensationM: Double = ApproximatePoleFlightTuning.PLANNED_TRANSIT_ALTITUDE_COMPENSATION_M,

    val autoStartInspectionMission: Boolean = AutomaticInspectionTuning.AUTO_START_INSPECTION_MISSION_DEFAULT,
    val autoMissionRngMinM: Double = AutomaticInspectionTuning.AUTO_MISSION_RNG_MIN_M,
    val autoMissionRngMaxM: Double = AutomaticInspectionTuning.AUTO_MISSION_RNG_MAX_M,
    val autoFlyNextPoleAfterMission: Boolean = AutomaticInspectionTuning.AUTO_FLY_NEXT_POLE_AFTER_MISSION_DEFAULT,

    val sideFrameHeightM: Double = 2.7,
    val bottomFrameHeightM: Double = 5.5,
    val nadirFrameWidthM: Double = 3.0,
    val topTargetDownCorrectionM: Double = 1.0,
    val bottomTargetUpCorrectionM: Double = 2.5,
    val inspectionSpeedMs: Double = 3.4,
    val zoomMode: String = "auto",

    val inspectionArrivalHorizontalToleranceM: Double = InspectionFlightTuning.INSPECTION_ARRIVAL_HORIZONTAL_TOLERANCE_M,
    val inspectionArrivalVerticalToleranceM: Double = InspectionFlightTuning.INSPECTION_ARRIVAL_VERTICAL_TOLERANCE_M,
    val inspectionArrivalMaxSpeedMs: Double = InspectionFlightTuning.INSPECTION_ARRIVAL_MAX_SPEED_MS,
    val inspectionPhotoMaxSpeedMs: Double = InspectionFlightTuning.INSPECTION_PHOTO_MAX_SPEED_MS,
    val inspectionRequiredStableSamples: Int = InspectionFlightTuning.INSPECTION_REQUIRED_STABLE_SAMPLES,
    val inspectionLockSampleIntervalMs: Long = InspectionFlightTuning.INSPECTION_LOCK_SAMPLE_INTERVAL_MS,
    val inspectionMaxSecondsPerPoint: Double = InspectionFlightTuning.INSPECTION_MAX_SECONDS_PER_POINT,
    val inspectionVerticalCorrectionMaxMs: Double = InspectionFlightTuning.INSPECTION_VERTICAL_CORRECTION_MAX_MS,
    val inspectionCoLocatedPointToleranceM: Double = InspectionFlightTuning.INSPECTION_COLOCATED_POINT_TOLERANCE_M,
    val inspectionFinalReacquireAttempts: Int = InspectionFlightTuning.INSPECTION_FINAL_REACQUIRE_ATTEMPTS,
    val inspectionFinalPoseRecalculateHorizontalM: Double = InspectionFlightTuning.INSPECTION_FINAL_POSE_RECALCULATE_HORIZONTAL_M,
    val inspectionFinalPoseRecalculateVerticalM: Double = InspectionFlightTuning.INSPECTION_FINAL_POSE_RECALCULATE_VERTICAL_M,
    val inspectionLiveGimbalCorrectionThresholdDeg: Double = InspectionFlightTuning.INSPECTION_LIVE_GIMBAL_CORRECTION_THRESHOLD_DEG,
    val inspectionLiveGimbalMinIntervalMs: Long = InspectionFlightTuning.INSPECTION_LIVE_GIMBAL_MIN_INTERVAL_MS,
    val inspectionFinalYawCorrectionThresholdDeg: Double = InspectionFlightTuning.INSPECTION_FINAL_YAW_CORRECTION_THRESHOLD_DEG,
    val inspectionFinalGimbalCorrectionThresholdDeg: Double = InspectionFlightTuning.INSPECTION_FINAL_GIMBAL_CORRECTION_THRESHOLD_DEG,
    val inspectionFinalYawToleranceDeg: Double = InspectionFlightTuning.INSPECTION_FINAL_YAW_TOLERANCE_DEG,
    val inspectionFinalGimbalToleranceDeg: Double = InspectionFlightTuning.INSPECTION_FINAL_GIMBAL_TOLERANCE_DEG,
    val inspectionGimbalVerifyTimeoutMs: Long = InspectionFlightTuning.INSPECTION_GIMBAL_VERIFY_TIMEOUT_MS,
    val inspectionCameraFrameSafetyMargin: Double = InspectionFlightTuning.INSPECTION_CAMERA_FRAME_SAFETY_MARGIN,
    val inspectionZoomChangeThreshold: Double = InspectionFlightTuning.INSPECTION_ZOOM_CHANGE_THRESHOLD,
    val inspectionCameraReconfigureAfterPhotoMs: Long = InspectionFlightTuning.INSPECTION_CAMERA_RECONFIGURE_AFTER_PHOTO_MS,
    val inspectionCameraSourceSettleMs: Long = InspectionFlightTuning.INSPECTION_CAMERA_SOURCE_SETTLE_MS,
    val inspectionCameraZoomSettleMs: Long = InspectionFlightTuning.INSPECTION_CAMERA_ZOOM_SETTLE_MS,
    val inspectionCameraAfModeSettleMs: Long = InspectionFlightTuning.INSPECTION_CAMERA_AF_MODE_SETTLE_MS,
    val inspectionCameraAfSettleMs: Long = InspectionFlightTuning.INSPECTION_CAMERA_AF_SETTLE_MS,
    val inspectionCameraFinalExposureSettleMs: Long = InspectionFlightTuning.INSPECTION_CAMERA_FINAL_EXPOSURE_SETTLE_MS,
    val inspectionAfReuseMaxAgeMs: Long = InspectionFlightTuning.INSPECTION_AF_REUSE_MAX_AGE_MS,
    val inspectionAfReuseMaxZoomDelta: Double = InspectionFlightTuning.INSPECTION_AF_REUSE_MAX_ZOOM_DELTA,
    val inspectionAfReuseMaxFocusDistanceDeltaM: Double = InspectionFlightTuning.INSPECTION_AF_REUSE_MAX_FOCUS_DISTANCE_DELTA_M,
    val inspectionAfReuseMaxHorizontalDriftM: Double = InspectionFlightTuning.INSPECTION_AF_REUSE_MAX_HORIZONTAL_DRIFT_M,
    val inspectionAfReuseMaxVerticalDriftM: Double = InspectionFlightTuning.INSPECTION_AF_REUSE_MAX_VERTICAL_DRIFT_M,
    val inspectionMinPhotoCommandIntervalMs: Long = InspectionFlightTuning.INSPECTION_MIN_PHOTO_COMMAND_INTERVAL_MS,
    val inspectionPostPhotoDelayMs: Long = InspectionFlightTuning.INSPECTION_POST_PHOTO_DELAY_MS,
    val inspectionUseLegacyWaypointHover: Boolean = InspectionFlightTuning.INSPECTION_USE_LEGACY_WAYPOINT_HOVER
)
