/*
 * Three-way choice of frame constraint: none, width or height.
 */
package lv.sybevex.poleinspection.model

enum class InspectionFrameConstraint {
    NONE, WIDTH, HEIGHT
}
