/*
 * Resumes a suspended coroutine from a DJI completion callback, with success, or with an
 * IllegalStateException naming the label and the error's description.
 */
package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AiVideoCameraCallback(private val cont: CancellableContinuation<Result<Unit>>, private val label: String) :
    CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {

    override fun onSuccess(t: EmptyMsg?) {
        if (cont.isActive) cont.resume(Result.success(Unit))
    }

    /**
     * The isActive check skips a continuation that is already cancelled or resumed, so a late
     * callback does nothing.
     */
    override fun onFailure(error: IDJIError) {
        if (cont.isActive) cont.resume(Result.failure(IllegalStateException("$label failed: ${error.description()}")))
    }
}
