/*
 * Four shot kinds: nadir, side top, side bottom, outer wide.
 */
package lv.sybevex.poleinspection.model

enum class InspectionShotType {
    NADIR,
    SIDE_TOP,
    SIDE_BOTTOM,
    OUTER_WIDE
}
