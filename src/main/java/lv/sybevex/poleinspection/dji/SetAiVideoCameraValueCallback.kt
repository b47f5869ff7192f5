/*
 * Resumes a suspended coroutine with the outcome of a DJI completion callback, turning an SDK
 * error into an IllegalStateException that carries the label.
 */
package lv.sybevex.poleinspection.dji

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Bridges AI/video-camera-specific setter callbacks to coroutine continuation. */
class SetAiVideoCameraValueCallback(
    private val cont: CancellableContinuation<Result<Unit>>,
    private val label: String
) : CommonCallbacks.CompletionCallback {
    /**
     * The isActive check drops a callback that arrives after the continuation was cancelled or
     * already resumed.
     */
    override fun onSuccess() {
        if (cont.isActive) cont.resume(Result.success(Unit))
    }

    /**
     * The failure is passed back as a Result rather than thrown. Its message is "<label> failed:
     * <error description>".
     */
    override fun onFailure(error: IDJIError) {
        if (cont.isActive) cont.resume(Result.failure(IllegalStateException("$label failed: ${error.description()}")))
    }
}
