/*
 * Starts AI video capture on the gateway and returns the camera status; a failed Result is thrown.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.AiVideoCameraStatus
import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun startAiVideoCameraStatus(realGateway: DjiMsdkGateway): AiVideoCameraStatus {
    return realGateway.startAiVideoCapture().getOrThrow()
}
