/*
 * Enumerates the AI flight states; declaration order sets each constant's ordinal, so inserting
 * one shifts later ordinals.
 */
package lv.sybevex.poleinspection.perception

enum class AiFlightState {
    OFF,
    READY,
    PREPARING_WIRE,
    FOLLOWING_WIRE,
    ARRIVED_HOVER,
    CENTERING_XY,
    CENTERED,
    MEASURING_HEIGHT_BASELINE,
    MEASURING_HEIGHT_SHIFT,
    DESCENDING,
    TARGET_CLEARANCE,
    ABORTING,
    ABORTED,
    ERROR,
}
