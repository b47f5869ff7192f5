/*
 * Holds one shared mode; the boolean properties read and write it.
 */
package lv.sybevex.poleinspection.perception

class AiFlightModeGate {
    enum class Mode {
        LEGACY,
        SHADOW,
        AI_ASSIST,
    }

    @Volatile
    var mode: Mode = Mode.LEGACY
        private set

    /**
     * Reads true in SHADOW too; setting true selects AI_ASSIST.
     */
    var aiEnabled: Boolean
        get() = mode != Mode.LEGACY
        set(enabled) { mode = if (enabled) Mode.AI_ASSIST else Mode.LEGACY }

    /**
     * Setting false yields LEGACY, even from AI_ASSIST.
     */
    var shadowEnabled: Boolean
        get() = mode == Mode.SHADOW
        set(enabled) { mode = if (enabled) Mode.SHADOW else Mode.LEGACY }

    /**
     * Only AI_ASSIST allows motion.
     */
    val motionEnabled: Boolean
        get() = mode == Mode.AI_ASSIST
}
