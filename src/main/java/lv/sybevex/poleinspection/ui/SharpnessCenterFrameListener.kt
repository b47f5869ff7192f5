/*
 * Adapts PixelCopy's callback to a suspended coroutine: success resumes it with the copied bitmap,
 * and any other result resumes it with null.
 */
package lv.sybevex.poleinspection.ui

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SharpnessCenterFrameListener(
        private val continuation: CancellableContinuation<Bitmap?>,
        private val bitmap: Bitmap
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // Does nothing once the continuation is no longer active, for example after cancellation.
        if (!continuation.isActive) return
        if (copyResult == PixelCopy.SUCCESS) {
            continuation.resume(bitmap)
        } else {
            continuation.resume(null)
        }
    }
}
