/*
 * Holds fixed tuning values for inspection flights. They cover camera settle delays, zoom and
 * gimbal checks, approach and long-transit speed steps, yaw gains and rate caps, position
 * tolerances, and photo and autofocus retries. The object has no methods or state, and every
 * member is a const val. Each value is therefore inlined where it is read, and a change takes
 * effect only once that code is recompiled. The _MS suffix appears both on Long delays and on
 * Double speed values, so check the type before reusing a name.
 */
package lv.sybevex.poleinspection.model

/**
 * Practical inspection-flight tuning values.
 */
object InspectionFlightTuning {
    const val INSPECTION_CAMERA_EXPOSURE_SETTLE_MS = 700L
    const val INSPECTION_CAMERA_FINAL_EXPOSURE_SETTLE_MS = 500L
    const val INSPECTION_CAMERA_SOURCE_SETTLE_MS = 500L
    const val INSPECTION_CAMERA_AUTO_EXPOSURE_ENABLED = true
    const val INSPECTION_CAMERA_AE_LOCK_BEFORE_PHOTO = true
    const val INSPECTION_CAMERA_AF_SETTLE_MS = 650L
    const val INSPECTION_CAMERA_AF_MODE_SETTLE_MS = 150L
    const val INSPECTION_CAMERA_ZOOM_SETTLE_MS = 350L
    const val INSPECTION_CAMERA_RECONFIGURE_AFTER_PHOTO_MS = 1200L
    /**
     * A factor of 1.05, which is 5 % above unity.
     */
    const val INSPECTION_CAMERA_FRAME_SAFETY_MARGIN = 1.05

    /**
     * The 0.02 change threshold lies well below the 0.08 tolerance for accepting a reported zoom.
     */
    const val INSPECTION_ZOOM_CHANGE_THRESHOLD = 0.02
    const val INSPECTION_ZOOM_FAST_VERIFY_TIMEOUT_MS = 350L
    const val INSPECTION_ZOOM_COMMAND_TRUST_MS = 10_000L
    const val INSPECTION_ZOOM_REPORTED_ACCEPT_TOLERANCE = 0.08

    const val INSPECTION_LIVE_GIMBAL_CORRECTION_THRESHOLD_DEG = 1.0
    const val INSPECTION_LIVE_GIMBAL_MIN_INTERVAL_MS = 700L
    const val INSPECTION_GIMBAL_VERIFY_TIMEOUT_MS = 1_500L

    const val INSPECTION_PHOTO_FOCUS_CORRIDOR_RATIO = 0.05
    const val FALLBACK_POLE_LENGTH_M = 10.0

    const val INSPECTION_MAX_SECONDS_PER_POINT = 90.0
    const val INSPECTION_TRANSIT_STATUS_INTERVAL_MS = 300L
    const val INSPECTION_USE_LEGACY_WAYPOINT_HOVER = false

    const val INSPECTION_GNSS_HORIZONTAL_TOLERANCE_M = 0.5
    const val INSPECTION_FLOAT_HORIZONTAL_TOLERANCE_M = 0.5

    const val INSPECTION_REQUIRED_STABLE_SAMPLES = 3
    const val INSPECTION_COLOCATED_POINT_TOLERANCE_M = 0.03

    const val INSPECTION_CONTROL_LOOP_INTERVAL_MS = 100L

    const val INSPECTION_GNSS_VERTICAL_TOLERANCE_M = 0.3
    const val INSPECTION_FLOAT_VERTICAL_TOLERANCE_M = 0.3

    /**
     * Speeds pair with the distances of the same suffix: 0.15 at 0.40, 0.40 at 1.00, 0.80 at 2.00,
     * 1.50 at 4.00 and 2.20 at 6.00. Both lists rise strictly, step by step.
     */
    const val INSPECTION_APPROACH_SPEED_0_40_MS = 0.15
    const val INSPECTION_APPROACH_SPEED_1_00_MS = 0.40
    const val INSPECTION_APPROACH_SPEED_2_00_MS = 0.80
    const val INSPECTION_APPROACH_SPEED_4_00_MS = 1.50
    const val INSPECTION_APPROACH_SPEED_6_00_MS = 2.20

    const val INSPECTION_APPROACH_DISTANCE_0_40_M = 0.40
    const val INSPECTION_APPROACH_DISTANCE_1_00_M = 1.00
    const val INSPECTION_APPROACH_DISTANCE_2_00_M = 2.00
    const val INSPECTION_APPROACH_DISTANCE_4_00_M = 4.00
    const val INSPECTION_APPROACH_DISTANCE_6_00_M = 6.00

    /**
     * The decrease of 0.60 per loop is more than twice the 0.25 increase, so speed drops faster
     * than it builds.
     */
    const val INSPECTION_SPEED_INCREASE_PER_LOOP_MS = 0.25
    const val INSPECTION_SPEED_DECREASE_PER_LOOP_MS = 0.60

    /** Beyond this distance, the route sequence follows the Long speed/yaw setup. */
    const val INSPECTION_LONG_TRANSIT_MIN_START_DISTANCE_M = 8.0
    /**
     * The long-transit cap of 4.20 sits above the 3.40 max transit speed shared by all three
     * position modes below.
     */
    const val INSPECTION_LONG_TRANSIT_MAX_SPEED_MS = 4.20
    /**
     * The 0.80 distance has no speed partner. Distances 1.20, 3.00, 5.00 and 7.00 each pair with
     * the speed of the same suffix: 0.40, 0.80, 1.50 and 2.60.
     */
    const val INSPECTION_LONG_TRANSIT_DISTANCE_0_80_M = 0.80
    const val INSPECTION_LONG_TRANSIT_DISTANCE_1_20_M = 1.20
    const val INSPECTION_LONG_TRANSIT_SPEED_1_20_MS = 0.40
    const val INSPECTION_LONG_TRANSIT_DISTANCE_3_00_M = 3.00
    const val INSPECTION_LONG_TRANSIT_SPEED_3_00_MS = 0.80
    const val INSPECTION_LONG_TRANSIT_DISTANCE_5_00_M = 5.00
    const val INSPECTION_LONG_TRANSIT_SPEED_5_00_MS = 1.50
    const val INSPECTION_LONG_TRANSIT_DISTANCE_7_00_M = 7.00
    const val INSPECTION_LONG_TRANSIT_SPEED_7_00_MS = 2.60

    const val INSPECTION_LONG_TRANSIT_SPEED_INCREASE_PER_LOOP_MS = 0.35
    /**
     * The long yaw values are higher than the standard far and mid set: gains of 1.40 and 1.25
     * against 1.00 and 1.15, and caps of 35 and 25 against 25 and 20.
     */
    const val INSPECTION_LONG_YAW_PROPORTIONAL_GAIN_FAR = 1.40
    const val INSPECTION_LONG_YAW_PROPORTIONAL_GAIN_MID = 1.25
    const val INSPECTION_LONG_YAW_MAX_RATE_FAR_DEG_S = 35.0
    const val INSPECTION_LONG_YAW_MAX_RATE_MID_DEG_S = 25.0

    const val INSPECTION_VERTICAL_CORRECTION_MAX_MS = 0.50
    const val INSPECTION_YAW_NEAR_DISTANCE_M = 1.0
    const val INSPECTION_YAW_MID_DISTANCE_M = 3.0
    const val INSPECTION_YAW_DEADBAND_DEG = 0.8

    /**
     * Gains rise from far to near (1.00, 1.15, 1.35) while rate caps fall (25, 20, 14). The 4.0
     * minimum rate stays below every cap.
     */
    const val INSPECTION_YAW_MAX_RATE_FAR_DEG_S = 25.0
    const val INSPECTION_YAW_MAX_RATE_MID_DEG_S = 20.0
    const val INSPECTION_YAW_MAX_RATE_NEAR_DEG_S = 14.0
    const val INSPECTION_YAW_MIN_RATE_DEG_S = 4.0
    const val INSPECTION_YAW_PROPORTIONAL_GAIN_FAR = 1.00
    const val INSPECTION_YAW_PROPORTIONAL_GAIN_MID = 1.15
    const val INSPECTION_YAW_PROPORTIONAL_GAIN_NEAR = 1.35

    /**
     * All three modes share 3.40, so any one can be changed without touching the others.
     */
    const val INSPECTION_GNSS_MAX_TRANSIT_SPEED_MS = 3.40
    const val INSPECTION_FIX_MAX_TRANSIT_SPEED_MS = 3.40
    const val INSPECTION_FLOAT_MAX_TRANSIT_SPEED_MS = 3.40

    /**
     * Each correction threshold lies below its final tolerance: yaw 1.5 against 3.0, and gimbal
     * 0.7 against 2.0.
     */
    const val INSPECTION_FINAL_YAW_TOLERANCE_DEG = 3.0
    const val INSPECTION_FINAL_GIMBAL_TOLERANCE_DEG = 2.0

    const val INSPECTION_FINAL_YAW_CORRECTION_THRESHOLD_DEG = 1.5
    const val INSPECTION_FINAL_GIMBAL_CORRECTION_THRESHOLD_DEG = 0.7

    const val INSPECTION_PHOTO_RETRY_ATTEMPTS = 1
    const val INSPECTION_PHOTO_RETRY_DELAY_MS = 500L
    const val INSPECTION_MIN_PHOTO_COMMAND_INTERVAL_MS = 1_200L

    const val INSPECTION_AF_RETRY_ATTEMPTS = 1
    const val INSPECTION_AF_RETRY_DELAY_MS = 500L

    /**
     * These six limits bound the autofocus reuse window by age, orientation, focus distance,
     * horizontal and vertical drift, and zoom.
     */
    const val INSPECTION_AF_REUSE_MAX_AGE_MS = 5_000L
    const val INSPECTION_AF_REUSE_MAX_ORIENTATION_ERROR_DEG = 5.0
    const val INSPECTION_AF_REUSE_MAX_FOCUS_DISTANCE_DELTA_M = 0.5
    const val INSPECTION_AF_REUSE_MAX_HORIZONTAL_DRIFT_M = 0.15
    const val INSPECTION_AF_REUSE_MAX_VERTICAL_DRIFT_M = 0.10
    const val INSPECTION_AF_REUSE_MAX_ZOOM_DELTA = 0.10

    const val INSPECTION_FINAL_POSE_RECALCULATE_HORIZONTAL_M = 0.20
    const val INSPECTION_FINAL_POSE_RECALCULATE_VERTICAL_M = 0.20
    /**
     * The photo speed limit of 0.25 is below the arrival limit of 0.35 in each of the three
     * variants.
     */
    const val INSPECTION_PHOTO_MAX_SPEED_MS = 0.25
    const val INSPECTION_FLOAT_PHOTO_MAX_SPEED_MS = 0.25
    const val INSPECTION_GNSS_PHOTO_MAX_SPEED_MS = 0.25
    const val INSPECTION_FINAL_REACQUIRE_ATTEMPTS = 3
    /**
     * Zero here means no post-photo wait.
     */
    const val INSPECTION_POST_PHOTO_DELAY_MS = 0L
    const val INSPECTION_LOCK_SAMPLE_INTERVAL_MS = 100L
    const val INSPECTION_ARRIVAL_HORIZONTAL_TOLERANCE_M = 0.5
    const val INSPECTION_ARRIVAL_VERTICAL_TOLERANCE_M = 0.3
    const val INSPECTION_ARRIVAL_MAX_SPEED_MS = 0.35
    const val INSPECTION_FLOAT_ARRIVAL_MAX_SPEED_MS = 0.35
    const val INSPECTION_GNSS_ARRIVAL_MAX_SPEED_MS = 0.35

    const val OUTER_WIDE_HORIZONTAL_TOLERANCE_M = 0.5
    const val OUTER_WIDE_TOP_CENTER_EXTRA_OFFSET_M = 1.5
    const val OUTER_WIDE_FINAL_YAW_TOLERANCE_DEG = 3.0
    const val OUTER_WIDE_FINAL_GIMBAL_TOLERANCE_DEG = 3.0

    const val VERTICAL_TOLERANCE_15_CM_M = 0.15
    const val VERTICAL_TOLERANCE_20_CM_M = 0.20
    const val VERTICAL_TOLERANCE_25_CM_M = 0.25
    const val VERTICAL_TOLERANCE_30_CM_M = 0.30

    const val HORIZONTAL_TOLERANCE_15_CM_M = 0.15
    const val HORIZONTAL_TOLERANCE_20_CM_M = 0.20
    const val HORIZONTAL_TOLERANCE_25_CM_M = 0.25
    const val HORIZONTAL_TOLERANCE_50_CM_M = 0.50

    /**
     * The active values alias the 50 cm and 30 cm constants. They equal the 0.5 and 0.3 GNSS and
     * float tolerances above.
     */
    const val ACTIVE_HORIZONTAL_TOLERANCE_M = HORIZONTAL_TOLERANCE_50_CM_M
    const val ACTIVE_VERTICAL_TOLERANCE_M = VERTICAL_TOLERANCE_30_CM_M
}
