/*
 * Compile-time default for the no-RTK auto-tuning switch, set to off.
 */
package lv.sybevex.poleinspection.model

object NoRtkAutoTuning {
    const val DEFAULT_ENABLED = false
}
