/*
 * Resumes a suspended coroutine from a DJI completion callback; a failure's message joins the
 * label with the error's own string form, not its description.
 */
package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class FlightControllerCallback(private val cont: CancellableContinuation<Result<Unit>>, private val label: String) :
    CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {

    override fun onSuccess(result: EmptyMsg?) {
        if (cont.isActive) cont.resume(Result.success(Unit))
    }

    /**
     * The isActive check skips a continuation that is already cancelled or resumed, so no second
     * resume happens.
     */
    override fun onFailure(error: IDJIError) {
        if (cont.isActive) cont.resume(Result.failure(IllegalStateException("$label failed: $error")))
    }
}
