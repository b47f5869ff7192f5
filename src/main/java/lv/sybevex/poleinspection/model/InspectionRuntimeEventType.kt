/*
 * Kinds of runtime event: RTK loss and recovery stages, manual control prompts, point capture,
 * skip and advance, and mission completion.
 */
package lv.sybevex.poleinspection.model

enum class InspectionRuntimeEventType {
    RTK_FLOAT,
    RTK_LOST,
    RTK_LOST_TICK,
    RTK_RECOVERY_WAIT,
    RTK_RECOVERED,
    RTK_RECOVERED_MANUAL_READY,
    DEGRADED_POINT_CAPTURED,
    MANUAL_CONTROL_ACTIVE,
    MANUAL_FINISH_CURRENT_POINT,
    MANUAL_HOVER_REQUIRED,
    POINT_SKIPPED,
    NEXT_POINT_STARTED,
    MISSION_COMPLETED,
}
