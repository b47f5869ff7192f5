/*
 * Stops the gateway's AI video capture, suspending until stopAiVideoCapture returns.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun DjiMsdkGateway.stopAiVideoCaptureForDestroy() {
    stopAiVideoCapture()
}
