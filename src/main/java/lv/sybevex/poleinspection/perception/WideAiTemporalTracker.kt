/*
 * Turns per-frame AI detections into a debounced tracking state for one target pole. Each update
 * checks ambiguity, then a confident target, then loss after a lock, then route visibility, and
 * returns at the first that applies. Frame counters, the last target center and the track id
 * persist between calls until reset.
 */
package lv.sybevex.poleinspection.perception

import kotlin.math.hypot

class WideAiTemporalTracker {
    private var state = WideAiTrackingState.OFF; private var nextTrackId = 1L; private var currentTrackId: Long? = null; private var stableRouteFrames = 0; private var stableTargetFrames = 0; private var targetLostFrames = 0; private var lastTargetX: Float? = null; private var lastTargetY: Float? = null
    /**
     * Keeps nextTrackId, so track ids are not reused after a reset; starting only chooses STARTING
     * over OFF.
     */
    fun reset(starting: Boolean = false) { state = if (starting) WideAiTrackingState.STARTING else WideAiTrackingState.OFF; stableRouteFrames = 0; stableTargetFrames = 0; targetLostFrames = 0; lastTargetX = null; lastTargetY = null; currentTrackId = null }

    fun update(result: WideAiInferenceResult): WideAiTrackingResult {
        val previous = state
        val routes = result.detections.filter { it.aiClass == WideAiClass.ROUTE_WIRE_TO_TARGET }.maxByOrNull { it.confidence }
        val targets = result.detections.filter { it.aiClass == WideAiClass.TARGET_POLE }.sortedByDescending { it.confidence }
        val target = targets.firstOrNull()
        // The route run is counted before any early return, so it advances even on ambiguous
        // frames.
        stableRouteFrames = if (routes != null && routes.confidence >= MIN_ROUTE_CONFIDENCE) stableRouteFrames + 1 else 0
        // Ambiguous when the runner-up reaches 0.30, is within 0.08 of the best and its center is
        // at least 0.16 away; e.g. 0.60 and 0.53 with centers 0.2 apart trigger it.
        if (targets.size >= 2 && targets[1].confidence >= AMBIGUOUS_CONFIDENCE && targets[1].confidence >= targets[0].confidence - AMBIGUOUS_CONFIDENCE_GAP && hypot((targets[0].centerXNormalized - targets[1].centerXNormalized).toDouble(), (targets[0].centerYNormalized - targets[1].centerYNormalized).toDouble()) >= AMBIGUOUS_CENTER_DISTANCE) {
            stableTargetFrames = 0; targetLostFrames = 0; state = WideAiTrackingState.TARGET_AMBIGUOUS
            return result(state, "Vairāki līdzvērtīgi target_pole kandidāti", previous)
        }
        if (target != null && target.confidence >= MIN_TARGET_CONFIDENCE) {
            val px = lastTargetX; val py = lastTargetY
            // For example, a move from (0.50,0.50) to (0.60,0.60) is about 0.141, just over 0.14,
            // so the run restarts at 1 with a new track id.
            val continuous = px == null || py == null || hypot((target.centerXNormalized - px).toDouble(), (target.centerYNormalized - py).toDouble()) <= MAX_TARGET_FRAME_SHIFT
            stableTargetFrames = if (continuous) stableTargetFrames + 1 else 1; targetLostFrames = 0; lastTargetX = target.centerXNormalized; lastTargetY = target.centerYNormalized
            if (currentTrackId == null || !continuous) currentTrackId = nextTrackId++
            state = if (stableTargetFrames >= REQUIRED_TARGET_FRAMES && stableRouteFrames >= REQUIRED_ROUTE_FRAMES) WideAiTrackingState.TARGET_LOCKED else WideAiTrackingState.TARGET_CANDIDATE
            // A lock needs three continuous target frames plus two consecutive route frames, and
            // until then the target stays a candidate.
            return result(state, if (state == WideAiTrackingState.TARGET_LOCKED) "Mērķa stabs stabils video secībā" else "Mērķa staba kandidāts $stableTargetFrames/3", previous)
        }
        stableTargetFrames = 0
        // Loss counting starts only from a lock or an ongoing temporary loss: misses one to three
        // give TARGET_TEMPORARILY_LOST, and the fourth gives TARGET_LOST.
        if (previous == WideAiTrackingState.TARGET_LOCKED || previous == WideAiTrackingState.TARGET_TEMPORARILY_LOST) {
            targetLostFrames++; state = if (targetLostFrames <= TEMPORARY_LOST_FRAMES) WideAiTrackingState.TARGET_TEMPORARILY_LOST else WideAiTrackingState.TARGET_LOST
            return result(state, if (state == WideAiTrackingState.TARGET_TEMPORARILY_LOST) "Mērķis īslaicīgi pazudis $targetLostFrames/3" else "Mērķa stabs video secībā pazaudēts", previous)
        }
        // After TARGET_LOST the next miss lands here, clearing the loss count and falling back to
        // route search.
        targetLostFrames = 0; state = if (stableRouteFrames >= REQUIRED_ROUTE_FRAMES) WideAiTrackingState.ROUTE_LOCKED else WideAiTrackingState.SEARCHING_ROUTE
        return result(state, if (state == WideAiTrackingState.ROUTE_LOCKED) "Vadu maršruts redzams; meklē target_pole" else "Meklē route_wire_to_target", previous)
    }

    /**
     * Counters and track id are left untouched for the next update.
     */
    fun error(message: String): WideAiTrackingResult { val previous = state; state = WideAiTrackingState.ERROR; return result(state, message, previous) }
    /**
     * The last field is true when this call changed the state.
     */
    private fun result(current: WideAiTrackingState, message: String, previous: WideAiTrackingState): WideAiTrackingResult = WideAiTrackingResult(current, message, currentTrackId, stableRouteFrames, stableTargetFrames, targetLostFrames, current != previous)
    companion object { private const val MIN_ROUTE_CONFIDENCE = 0.28f; private const val MIN_TARGET_CONFIDENCE = 0.32f; private const val REQUIRED_ROUTE_FRAMES = 2; private const val REQUIRED_TARGET_FRAMES = 3; private const val TEMPORARY_LOST_FRAMES = 3; private const val AMBIGUOUS_CONFIDENCE = 0.30f; private const val AMBIGUOUS_CONFIDENCE_GAP = 0.08f; private const val AMBIGUOUS_CENTER_DISTANCE = 0.16; private const val MAX_TARGET_FRAME_SHIFT = 0.14 }
}
