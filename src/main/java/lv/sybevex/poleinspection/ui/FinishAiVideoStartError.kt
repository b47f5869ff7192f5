/*
 * Ends a session whose start failed: it records the error, then finishes the recorder as
 * START_ERROR with both statuses.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.AiVideoCameraStatus
import lv.sybevex.poleinspection.perception.AiVideoCaptureRecorderStatus
import lv.sybevex.poleinspection.perception.AiVideoMaskCaptureStatus

internal fun MainActivity.finishAiVideoStartError(
    error: Throwable,
    cameraStatus: AiVideoCameraStatus,
    maskStatus: AiVideoMaskCaptureStatus
): AiVideoCaptureRecorderStatus {
    // A null message falls back to the exception's simple class name.
    aiVideoSessionRecorder.recordError("CAPTURE_START", error.message ?: error::class.java.simpleName, error)
    return aiVideoSessionRecorder.finish("START_ERROR", cameraStatus, maskStatus)
}
