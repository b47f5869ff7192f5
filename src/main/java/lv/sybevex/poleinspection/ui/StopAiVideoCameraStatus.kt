/*
 * Stops AI video capture only if it was started, and returns the camera status.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.AiVideoCameraStatus
import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun stopAiVideoCameraStatus(
    cameraStarted: Boolean,
    realGateway: DjiMsdkGateway
): AiVideoCameraStatus {
    if (!cameraStarted) {
        return realGateway.getAiVideoCameraStatus()
    }

    return realGateway.stopAiVideoCapture()
        .getOrElse {
            realGateway.getAiVideoCameraStatus()
        }
}
