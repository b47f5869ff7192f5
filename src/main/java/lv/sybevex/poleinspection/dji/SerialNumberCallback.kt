/*
 * Adapts the SDK serial-number read callback to a coroutine. A non-blank, trimmed serial is stored
 * on the gateway and returned. Blank values and SDK errors resume the coroutine with a failure.
 */
package lv.sybevex.poleinspection.dji

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SerialNumberCallback(
    private val continuation: CancellableContinuation<Result<String>>,
    private val gateway: DjiMsdkGateway,
) : CommonCallbacks.CompletionCallbackWithParam<String> {
    override fun onSuccess(serialNumber: String?) {
        // Null becomes empty, so a null or whitespace-only serial takes the failure path; for
        // example, "  " trims to "".
        val trimmedSerial = serialNumber.orEmpty().trim()
        if (trimmedSerial.isBlank()) {
            if (continuation.isActive) {
                continuation.resume(
                    Result.failure(IllegalStateException("Drona Flight Controller seriālais numurs nav pieejams")),
                )
            }
            return
        }

        // The gateway field is set even when the continuation is no longer active.
        gateway.activeAircraftSerialNumber = trimmedSerial
        if (continuation.isActive) {
            continuation.resume(Result.success(trimmedSerial))
        }
    }

    override fun onFailure(error: IDJIError) {
        if (continuation.isActive) {
            continuation.resume(
                Result.failure(
                    IllegalStateException("Drona seriālā numura nolasīšana neizdevās: ${error.description()}"),
                ),
            )
        }
    }
}
