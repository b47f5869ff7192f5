/*
 * Bridges the SDK completion callback for a gimbal pitch command into a suspended coroutine,
 * resuming it with a Result.
 */
package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class GimbalPitchCallback(
    private val cont: CancellableContinuation<Result<Unit>>,
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    override fun onSuccess(t: EmptyMsg?) {
        // Checking isActive avoids resuming a continuation that was cancelled or already resumed.
        if (cont.isActive) {
            cont.resume(Result.success(Unit))
        }
    }

    override fun onFailure(error: IDJIError) {
        if (cont.isActive) {
            // SDK errors are delivered as a failed Result, not thrown, so callers must inspect the
            // Result.
            cont.resume(
                Result.failure(
                    IllegalStateException("Gimbal pitch failed: ${error.description()}"),
                ),
            )
        }
    }
}
