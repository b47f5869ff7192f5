/*
 * Runtime inspection states: idle, auto or degraded running, RTK waits and choices, manual modes,
 * COMPLETED and ABORTED.
 */
package lv.sybevex.poleinspection.model

enum class InspectionRuntimeState {
    IDLE,
    AUTO_RUNNING,
    DEGRADED_RUNNING,
    WAITING_FOR_RTK_DECISION,
    WAITING_FOR_RTK,
    MANUAL_NO_RTK,
    RTK_RECOVERED_CHOICE,
    MANUAL_FINISH_CURRENT_POINT,
    MANUAL_HOVER,
    COMPLETED,
    ABORTED,
}
