/*
 * Lists the four states a pole can take; no transitions are defined here.
 */
package lv.sybevex.poleinspection.model

enum class PoleStatus {
    PENDING,
    CURRENT,
    COMPLETED,
    FAILED
}
