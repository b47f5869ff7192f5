/*
 * Lists four RTK positioning states; their ordinals run from NONE at 0 to FIX at 3.
 */
package lv.sybevex.poleinspection.model

enum class RtkStatus {
    NONE,
    SINGLE,
    FLOAT,
    FIX
}
