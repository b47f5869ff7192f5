/*
 * Resumes a coroutine waiting for the DJI start-landing request. The EmptyMsg payload is ignored,
 * and success maps to Result<Unit>.
 */
package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Adapts the DJI start-landing callback to a coroutine continuation while it is still active. */
class StartAutoLandingCallback(
    private val cont: CancellableContinuation<Result<Unit>>
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    /**
     * The result parameter may be null and is never read. Any success call resumes with Unit while
     * the continuation is still active.
     */
    override fun onSuccess(result: EmptyMsg?) {
        if (cont.isActive) cont.resume(Result.success(Unit))
    }

    /**
     * Unlike the setter callbacks, this message includes the error object's string form, not its
     * description().
     */
    override fun onFailure(error: IDJIError) {
        if (cont.isActive) cont.resume(Result.failure(IllegalStateException("Start landing failed: $error")))
    }
}
