/*
 * Holds compile-time constants for RTK monitoring: timings in milliseconds, and horizontal
 * accuracy limits in metres.
 */
package lv.sybevex.poleinspection.model

object RtkFlightTuning {
    const val MONITOR_INTERVAL_MS = 500L
    const val UI_COUNTER_INTERVAL_MS = 1_000L
    const val DATA_FRESHNESS_TIMEOUT_MS = 2_500L
    /**
     * The recovery delays rise from 3 s to 6 s to 10 s, and each is longer than the 2.5 s
     * freshness timeout.
     */
    const val REBIND_LISTENERS_AFTER_MS = 3_000L
    const val REENABLE_MODULE_AFTER_MS = 6_000L
    const val RESTART_NETWORK_RTK_AFTER_MS = 10_000L
    const val RECOVERY_CYCLE_COOLDOWN_MS = 15_000L
    const val OPERATOR_DECISION_POLL_INTERVAL_MS = 200L

    const val REQUIRED_STABLE_STATUS_SAMPLES = 3
    const val FIX_MAX_REPORTED_HORIZONTAL_ACCURACY_M = 0.25
    const val FLOAT_MAX_REPORTED_HORIZONTAL_ACCURACY_M = 0.30
}
