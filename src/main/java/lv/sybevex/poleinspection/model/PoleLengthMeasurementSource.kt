/*
 * Lists the two sources a pole length value can come from.
 */
package lv.sybevex.poleinspection.model

enum class PoleLengthMeasurementSource {
    DOWNWARD_AGL,
    FALLBACK_10M
}
