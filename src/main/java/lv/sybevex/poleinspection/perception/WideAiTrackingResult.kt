package lv.sybevex.poleinspection.perception

/**
 * Result from one wide-AI tracking step.
 */
data class WideAiTrackingResult(
    val state: WideAiTrackingState,
    val message: String,
    val trackId: Long?,
    val stableRouteFrames: Int,
    val stableTargetFrames: Int,
    val targetLostFrames: Int,
    val stateChanged: Boolean,
)
