/*
 * Holds the auto-mission constants: a 2.2 to 2.8 m range window inside an allowed 0.5 to 10 m
 * span, and two default on/off switches.
 */
package lv.sybevex.poleinspection.model

/** Auto-mission tuning in one place. */
object AutomaticInspectionTuning {
    const val AUTO_MISSION_RNG_MIN_M = 2.2
    const val AUTO_MISSION_RNG_MAX_M = 2.8
    const val AUTO_MISSION_RNG_ALLOWED_MIN_M = 0.5
    const val AUTO_MISSION_RNG_ALLOWED_MAX_M = 10.0
    const val AUTO_MISSION_RNG_MIN_WINDOW_WIDTH_M = 0.05
    const val AUTO_MISSION_RNG_REQUIRED_STABLE_SAMPLES = 1
    const val AUTO_START_INSPECTION_MISSION_DEFAULT = true
    const val AUTO_FLY_NEXT_POLE_AFTER_MISSION_DEFAULT = false
}
