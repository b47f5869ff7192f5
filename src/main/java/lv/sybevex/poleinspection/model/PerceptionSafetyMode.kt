/*
 * Perception safety levels: no data, normal, caution, slow, hold, operator override.
 */
package lv.sybevex.poleinspection.model

enum class PerceptionSafetyMode {
    DATA_UNAVAILABLE,
    NORMAL,
    CAUTION,
    SLOW,
    HOLD,
    OPERATOR_OVERRIDE,
}
