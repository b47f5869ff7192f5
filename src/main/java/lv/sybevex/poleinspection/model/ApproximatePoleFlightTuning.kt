/*
 * Holds the tuning constants for the staged flight to a confirmed pole: transit altitude and
 * gimbal pitch, yaw rates and gains, a ladder of approach distances and speeds, and the arrival,
 * final-yaw and overall time limits. The object has no state or methods.
 */
package lv.sybevex.poleinspection.model

/** Confirmed-pole staged flight tuning in one place. */
object ApproximatePoleFlightTuning {
    const val PLANNED_TRANSIT_ALTITUDE_COMPENSATION_M = 3.0
    const val S2_FIXED_TRANSIT_ALTITUDE_M = 45.0
    const val TRANSIT_GIMBAL_PITCH_DEG = -45.0
    const val GO_TO_POLE_YAW_RATE_MULTIPLIER = 2.0
    const val GO_TO_POLE_YAW_MAX_RATE_DEG_S = 25.0
    const val GO_TO_POLE_PRE_HORIZONTAL_YAW_MIN_RATE_DEG_S = 16.0
    const val GO_TO_POLE_PRE_HORIZONTAL_YAW_GAIN = 3.0
    const val HORIZONTAL_START_MAX_YAW_ERROR_DEG = 5.0
    const val HORIZONTAL_START_YAW_VERIFY_MAX_SECONDS = 8.0

    /**
     * The six distance steps fall from 30 m to 0.8 m, and each has a speed constant with the same
     * suffix below it, falling from 8.0 m/s to 0.3 m/s.
     */
    const val APPROACH_DISTANCE_30_00_M = 30.0
    const val APPROACH_DISTANCE_15_00_M = 15.0
    const val APPROACH_DISTANCE_8_00_M = 8.0
    const val APPROACH_DISTANCE_3_00_M = 3.0
    const val APPROACH_DISTANCE_1_50_M = 1.5
    const val APPROACH_DISTANCE_0_80_M = 0.8

    const val APPROACH_SPEED_30_00_MS = 8.0
    const val APPROACH_SPEED_15_00_MS = 5.0
    const val APPROACH_SPEED_8_00_MS = 3.0
    const val APPROACH_SPEED_3_00_MS = 1.2
    const val APPROACH_SPEED_1_50_MS = 0.6
    const val APPROACH_SPEED_0_80_MS = 0.3

    const val ARRIVAL_HORIZONTAL_TOLERANCE_M = 0.5
    const val ARRIVAL_MAX_SPEED_MS = 0.25
    const val REQUIRED_STABLE_SAMPLES = 3

    const val FINAL_YAW_BLEND_START_DISTANCE_M = 12.0
    const val FINAL_YAW_FULL_DISTANCE_M = 3.0
    const val FINAL_YAW_TOLERANCE_DEG = 4.0
    const val FINAL_YAW_VERIFY_MAX_SECONDS = 5.0
    const val MAX_SECONDS = 300.0
}
