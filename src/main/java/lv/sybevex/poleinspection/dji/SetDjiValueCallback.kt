/*
 * Connects a DJI setter's completion callback to a suspended coroutine, resuming it once with
 * success or with a labelled failure.
 */
package lv.sybevex.poleinspection.dji

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Bridges DJI's callback-based setters with coroutine continuation state. */
class SetDjiValueCallback(
    private val cont: CancellableContinuation<Result<Unit>>,
    private val label: String
) : CommonCallbacks.CompletionCallback {
    /**
     * Resumes only while the continuation is active, so a late or repeated callback is ignored.
     */
    override fun onSuccess() {
        if (cont.isActive) cont.resume(Result.success(Unit))
    }

    /**
     * The error is wrapped in an IllegalStateException inside Result.failure, using the label and
     * the SDK error's description.
     */
    override fun onFailure(error: IDJIError) {
        if (cont.isActive) cont.resume(Result.failure(IllegalStateException("$label failed: ${error.description()}")))
    }
}
