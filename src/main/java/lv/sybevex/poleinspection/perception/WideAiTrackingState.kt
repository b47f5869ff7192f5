/*
 * Enumerates the ten states that WideAiTrackingResult.state can report after each wide-AI tracking
 * step.
 */
package lv.sybevex.poleinspection.perception

/**
 * Wide-AI tracking lifecycle states.
 */
enum class WideAiTrackingState {
    OFF,
    STARTING,
    SEARCHING_ROUTE,
    ROUTE_LOCKED,
    TARGET_CANDIDATE,
    TARGET_LOCKED,
    TARGET_TEMPORARILY_LOST,
    TARGET_LOST,
    TARGET_AMBIGUOUS,
    ERROR,
}
