/*
 * Suspends until DJI's KeyManager delivers the value for the given string key, resuming with the
 * trimmed serial or null.
 */
package lv.sybevex.poleinspection.missionarchive

import dji.sdk.keyvalue.key.DJIKey
import dji.v5.manager.KeyManager

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

internal suspend fun MissionArchiveUiController.resolveControllerSerial(key: DJIKey<String>): String? {
    // Only the callback or the catch block resumes this continuation, so one of them must run for
    // the call to return.
    return suspendCancellableCoroutine { continuation ->
        try {
            KeyManager.getInstance().getValue(
                key,
                DjiSerialCallback(
                    continuation = continuation,
                    controller = this,
                ),
            )
        } catch (error: Throwable) {
            // If getValue throws synchronously, the error is logged and turned into null, the same
            // as the callback's failure path.
            logger("Pults sērijālā numura DJI nolasīšanas kļūda: ${error.message ?: error.javaClass.simpleName}")
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
