package lv.sybevex.poleinspection.model

/**
 * Every field has a default, so a caller can build the class with no arguments and change single
 * values with copy(). The suffix "Ms" has two meanings here. On Double fields such as
 * transitSpeedMs, it is metres per second. On Long fields such as inspectionLockSampleIntervalMs,
 * it is milliseconds. The suffix "M" means metres and "Deg" means degrees. No range or ordering
 * checks are made here, so pairs such as innerRadiusM and outerRadiusM are kept consistent only by
 * the values callers pass.
 */
data class InspectionFlightParams(
    val plannedHeightAbovePoleM: Double = 2.0,
    val innerRadiusM: Double = 3.0,
    val outerRadiusM: Double = 15.0,
    val transitSpeedMs: Double = 10.0,
    val safeTransitAltitudeM: Double = 30.0,
    val plannedTransitAltitudeCompensationM: Double = 3.0,

    val autoStartInspectionMission: Boolean = true,
    val autoMissionRngMinM: Double = 2.2,
    val autoMissionRngMaxM: Double = 2.8,
    val autoFlyNextPoleAfterMission: Boolean = false,

    val sideFrameHeightM: Double = 2.7,
    val bottomFrameHeightM: Double = 5.5,
    val nadirFrameWidthM: Double = 3.0,
    val topTargetDownCorrectionM: Double = 1.0,
    val bottomTargetUpCorrectionM: Double = 2.5,
    val inspectionSpeedMs: Double = 3.4,
    val zoomMode: String = "auto",

    val inspectionArrivalHorizontalToleranceM: Double = 0.5,
    val inspectionArrivalVerticalToleranceM: Double = 0.3,
    val inspectionArrivalMaxSpeedMs: Double = 0.35,
    val inspectionPhotoMaxSpeedMs: Double = 0.25,
    val inspectionRequiredStableSamples: Int = 3,
    val inspectionLockSampleIntervalMs: Long = 100L,
    val inspectionMaxSecondsPerPoint: Double = 90.0,
    val inspectionVerticalCorrectionMaxMs: Double = 0.5,
    val inspectionCoLocatedPointToleranceM: Double = 0.03,
    val inspectionFinalReacquireAttempts: Int = 3,
    val inspectionFinalPoseRecalculateHorizontalM: Double = 0.2,
    val inspectionFinalPoseRecalculateVerticalM: Double = 0.2,
    val inspectionLiveGimbalCorrectionThresholdDeg: Double = 1.0,
    val inspectionLiveGimbalMinIntervalMs: Long = 700L,
    val inspectionFinalYawCorrectionThresholdDeg: Double = 1.5,
    val inspectionFinalGimbalCorrectionThresholdDeg: Double = 0.7,
    val inspectionFinalYawToleranceDeg: Double = 3.0,
    val inspectionFinalGimbalToleranceDeg: Double = 2.0,
    val inspectionGimbalVerifyTimeoutMs: Long = 1500L,
    val inspectionCameraFrameSafetyMargin: Double = 1.05,
    val inspectionZoomChangeThreshold: Double = 0.02,
    val inspectionCameraReconfigureAfterPhotoMs: Long = 1200L,
    val inspectionCameraSourceSettleMs: Long = 500L,
    val inspectionCameraZoomSettleMs: Long = 350L,
    val inspectionCameraAfModeSettleMs: Long = 150L,
    val inspectionCameraAfSettleMs: Long = 650L,
    val inspectionCameraFinalExposureSettleMs: Long = 500L,
    val inspectionAfReuseMaxAgeMs: Long = 5_000L,
    val inspectionAfReuseMaxZoomDelta: Double = 0.10,
    val inspectionAfReuseMaxFocusDistanceDeltaM: Double = 0.50,
    val inspectionAfReuseMaxHorizontalDriftM: Double = 0.15,
    val inspectionAfReuseMaxVerticalDriftM: Double = 0.10,
    val inspectionMinPhotoCommandIntervalMs: Long = 1_200L,
    val inspectionPostPhotoDelayMs: Long = 0L,
    val inspectionUseLegacyWaypointHover: Boolean = false
)
