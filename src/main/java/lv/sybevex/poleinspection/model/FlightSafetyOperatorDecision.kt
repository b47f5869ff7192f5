/*
 * Fixed set of four operator decisions, with NONE meaning none chosen.
 */
package lv.sybevex.poleinspection.model

enum class FlightSafetyOperatorDecision {
    NONE,
    MANUAL_CONTROL,
    CONTINUE_TO_TARGET,
    ABORT
}
