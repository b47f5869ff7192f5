/*
 * Connects DJI's completion callback to a suspended coroutine waiting for a serial string, and
 * logs failures through the controller.
 */
package lv.sybevex.poleinspection.missionarchive

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

// Resumes with the trimmed serial, or null when it is blank or the read fails.
internal class DjiSerialCallback(
    private val continuation: CancellableContinuation<String?>,
    private val controller: MissionArchiveUiController,
) : CommonCallbacks.CompletionCallbackWithParam<String> {
    override fun onSuccess(result: String?) {
        // The isActive check skips a continuation that was already cancelled or resumed, because a
        // second resume would throw.
        if (continuation.isActive) continuation.resume(result?.trim()?.takeIf(String::isNotEmpty))
    }

    override fun onFailure(error: IDJIError) {
        val message = error.description()
        controller.logger("Pults sērijālā numura DJI nolasīšana neizdevās: $message")
        // A failure resumes with null rather than an exception, so callers treat an unreadable
        // serial the same as a missing one.
        if (continuation.isActive) continuation.resume(null)
    }
}
