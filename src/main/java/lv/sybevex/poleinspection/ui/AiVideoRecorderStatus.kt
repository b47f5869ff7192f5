/*
 * Closes an AI video session after a camera stop, logging any stop failure as an error before
 * finishing the recorder with the final camera and mask status.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.AiVideoCameraStatus
import lv.sybevex.poleinspection.perception.AiVideoCaptureRecorderStatus
import lv.sybevex.poleinspection.perception.AiVideoMaskCaptureStatus

internal fun MainActivity.recordAiVideoCaptureStop(
    stopResult: Result<AiVideoCameraStatus>,
    finalCameraStatus: AiVideoCameraStatus,
    maskStatus: AiVideoMaskCaptureStatus,
): AiVideoCaptureRecorderStatus {
    stopResult.onFailure { t ->
        aiVideoSessionRecorder.recordError("CAMERA_STOP", t.message ?: "stop kļūda", t)
    }
    // A failed camera stop still finishes the session, but with reason USER_STOP_WITH_WARNING
    // instead of USER_STOP.
    return aiVideoSessionRecorder.finish(
        reason = if (stopResult.isSuccess) "USER_STOP" else "USER_STOP_WITH_WARNING",
        cameraStatus = finalCameraStatus,
        maskStatus = maskStatus,
    )
}
