/*
 * Gathers the constants of the FAST_PHYSICS_V6 test profile: transit speed caps, latency and
 * acceleration limits, distance-banded yaw gains and rate caps, exposure and focus timeouts,
 * final-pose tolerances, point-of-interest yaw limits, photo and gimbal timing, and
 * position-fusion limits. The object holds no state or methods, so its values can be read in any
 * order.
 */
package lv.sybevex.poleinspection.model

/**
 * V6 physics-profile tuning for inspection tests.
 */
object FastInspectionTestTuning {
    const val PROFILE_NAME = "FAST_PHYSICS_V6"

    const val SHORT_TRANSIT_MAX_SPEED_MS = 3.4
    const val LONG_TRANSIT_MAX_SPEED_MS = 4.2
    const val COMMAND_LATENCY_S = 0.30
    const val ACCEL_LIMIT_MS2 = 2.5
    /**
     * Stopping from the 3.4 m/s short-transit cap at 1.5 m/s² takes 3.4²/(2×1.5), about 3.85 m,
     * and 0.30 s of latency at that speed adds about 1.0 m more.
     */
    const val BRAKE_DESIGN_MS2 = 1.5
    const val BRAKE_SAFETY_MARGIN_M = 0.10
    const val COMMAND_DECEL_LIMIT_MS2 = 4.0

    // Heading correction rates and gains.
    const val YAW_MIN_RATE_DEG_S = 5.0
    const val YAW_GAIN_FAR = 1.6
    const val YAW_MAX_RATE_FAR_DEG_S = 40.0
    const val YAW_GAIN_MID = 1.7
    const val YAW_MAX_RATE_MID_DEG_S = 30.0
    const val YAW_GAIN_NEAR = 1.5
    const val YAW_MAX_RATE_NEAR_DEG_S = 18.0

    // Long/far heading correction is allowed to be stronger.
    const val LONG_YAW_GAIN_FAR = 2.0
    const val LONG_YAW_MAX_RATE_FAR_DEG_S = 50.0
    const val LONG_YAW_GAIN_MID = 1.8
    const val LONG_YAW_MAX_RATE_MID_DEG_S = 35.0
    /**
     * This 8 m distance shares the long-transit prefix with the 4.2 m/s speed cap and with the
     * stronger long yaw gains and rate caps above.
     */
    const val LONG_TRANSIT_MIN_DISTANCE_M = 8.0

    const val GO_TO_POLE_YAW_MAX_RATE_DEG_S = 50.0
    const val GO_TO_POLE_PRE_HORIZONTAL_MIN_RATE_DEG_S = 20.0
    const val GO_TO_POLE_PRE_HORIZONTAL_YAW_GAIN = 4.0

    const val EXPOSURE_TIMEOUT_MS = 1500L
    const val AF_TIMEOUT_MS = 2000L
    const val FINAL_FOCUS_DISTANCE_CORRIDOR_RATIO = 0.05
    const val AF_AE_PARALLEL_ENABLED = true
    const val AF_AE_SEQUENTIAL_FALLBACK_ATTEMPTS = 1

    // Final-pose path.
    const val ARRIVAL_ENTER_XY_M = 0.50
    /**
     * Each exit tolerance is wider than its enter tolerance: 0.60 m against 0.50 m in XY, and 0.15
     * m against 0.10 m in Z.
     */
    const val ARRIVAL_EXIT_XY_M = 0.60
    const val Z_DEADBAND_ENTER_M = 0.10
    const val Z_DEADBAND_EXIT_M = 0.15
    const val FINAL_POSE_LOCK_DRIFT_XY_M = 0.20
    const val FINAL_POSE_LOCK_DRIFT_Z_M = 0.20
    const val FINAL_PHOTO_STRICT_XY_M = 0.50
    const val FINAL_PHOTO_SOFT_XY_M = 0.50
    const val ARRIVAL_REACQUIRE_SPEED_THRESHOLD_MS = 0.35
    const val MIN_APPROACH_COMMAND_SPEED_MS = 0.15
    const val FINAL_APPROACH_SPEED_MS = 0.20
    const val INNER_ARRIVAL_REACQUIRE_MAX_SPEED_MS = 0.45
    const val INNER_SEGMENT_PEAK_SPEED_SAFETY_FACTOR = 0.85 // inner segment overshoot guard
    /**
     * The outer-wide factor of 0.95 is higher than the inner factor of 0.85.
     */
    const val OUTER_WIDE_SEGMENT_PEAK_SPEED_SAFETY_FACTOR = 0.95
    const val OUTER_WIDE_POSITION_ONLY_HOVER_RECHECKS = 20
    const val OUTER_WIDE_POSITION_ONLY_HOVER_DELAY_MS = 100L
    const val OUTER_WIDE_FINAL_REACQUIRE_ATTEMPTS = 6
    // Outer-wide-point tighter specs:
    // final photo XY-Abs <=0.5 m, final-lock drift <=0.2 m.
    const val OUTER_WIDE_FINAL_PHOTO_XY_M = 0.50
    const val OUTER_WIDE_FINAL_LOCK_DRIFT_XY_M = 0.20
    const val OUTER_WIDE_ARRIVAL_ENTER_XY_M = 0.50
    const val OUTER_WIDE_ARRIVAL_EXIT_XY_M = 0.60
    const val OUTER_WIDE_ARRIVAL_REACQUIRE_MAX_SPEED_MS = 0.60
    const val CONTROL_POSITION_CHANGE_MIN_M = 0.005
    const val CONTROL_POSITION_PREDICTION_MAX_S = 0.75
    const val POI_YAW_LOOKAHEAD_S = 0.30
    const val POI_YAW_FEEDBACK_GAIN = 1.8
    const val POI_YAW_MAX_RATE_DEG_S = 70.0
    const val POI_YAW_MIN_RATE_DEG_S = 5.0
    const val POI_YAW_RATE_RESERVE_FACTOR = 0.90
    const val POI_YAW_LIMITED_MIN_SPEED_MS = 0.60
    const val POI_YAW_MIN_RADIUS_M = 0.75

    const val MIN_PHOTO_COMMAND_INTERVAL_MS = 1200L
    const val SAME_SOURCE_RECONFIGURE_AFTER_PHOTO_MS = 500L
    const val SOURCE_CHANGE_RECONFIGURE_AFTER_PHOTO_MS = 800L
    const val SOURCE_CHANGE_SETTLE_MS = 800L

    // Gimbal rotation durations, scaled from the requested angle.
    const val GIMBAL_DURATION_LE_5_DEG_S = 0.20
    const val GIMBAL_DURATION_LE_15_DEG_S = 0.30
    const val GIMBAL_DURATION_LE_30_DEG_S = 0.45
    /**
     * The four durations rise with the angle, from 0.20 s at 5 degrees or less to 0.70 s above 30
     * degrees.
     */
    const val GIMBAL_DURATION_GT_30_DEG_S = 0.70

    /**
     * The anchor age limit is 2.5 s, and both position delta limits are 50 m.
     */
    const val RTK_FC_FUSION_MAX_ANCHOR_AGE_MS = 2500L
    const val RTK_FC_FUSION_MAX_DELTA_M = 50.0
    const val LOCAL_FC_MAX_DELTA_M = 50.0
}
