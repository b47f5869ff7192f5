/*
 * Gathers fixed thresholds for perception safety: ground-altitude sampling, valid downward ranges,
 * stall detection, operator override limits, horizontal slowdown and timing.
 */
package lv.sybevex.poleinspection.model

object PerceptionSafetyTuning {

    /**
     * Eighteen samples taken 100 ms apart span about 1.8 s, and twelve of them, two thirds, must
     * be valid.
     */
    const val GROUND_SAMPLE_COUNT = 18
    const val GROUND_REQUIRED_VALID_SAMPLES = 12
    const val GROUND_SAMPLE_INTERVAL_MS = 100L
    const val GROUND_MAX_SPREAD_M = 0.45
    const val VERTICAL_HOLD_MARGIN_M = 0.25

    const val DOWNWARD_MIN_VALID_M = 0.50
    const val DOWNWARD_MAX_VALID_M = 18.50
    const val MIN_VALID_MEASURED_POLE_LENGTH_M = 8.00
    const val MAX_VALID_MEASURED_POLE_LENGTH_M = 15.00

    const val STALL_MIN_REMAINING_DISTANCE_M = 1.00
    const val STALL_REQUESTED_SPEED_MIN_MS = 0.35
    const val STALL_ACTUAL_SPEED_MAX_MS = 0.08
    const val STALL_REQUIRED_SAMPLES = 15

    /**
     * The override lasts 10 s, with speed caps of 0.5 m/s horizontally and 0.2 m/s vertically.
     */
    const val OPERATOR_OVERRIDE_DURATION_MS = 10_000L
    const val OPERATOR_OVERRIDE_MAX_HORIZONTAL_SPEED_MS = 0.50
    const val OPERATOR_OVERRIDE_MAX_VERTICAL_SPEED_MS = 0.20

    const val HORIZONTAL_SLOW_DISTANCE_M = 3.00
    const val HORIZONTAL_SLOW_MAX_SPEED_MS = 0.60
    const val HORIZONTAL_ABSOLUTE_HOLD_DISTANCE_M = 0.75

    const val SAFETY_DECISION_POLL_INTERVAL_MS = 100L
    const val UI_CALLBACK_MIN_INTERVAL_MS = 200L
    const val DATA_MAX_AGE_MS = 1500L
}
