/*
 * Asks the DJI gateway to stop AI video capture and returns its camera status result unchanged.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.AiVideoCameraStatus
import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun stopAiVideoCaptureResult(gateway: DjiMsdkGateway): Result<AiVideoCameraStatus> {
    return gateway.stopAiVideoCapture()
}
