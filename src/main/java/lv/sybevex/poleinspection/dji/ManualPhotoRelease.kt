/*
 * Invoking it unlocks auto-exposure on the given lens through the gateway, always with the same
 * fixed reason text, unlike the per-attempt inspection release.
 */
package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.common.CameraLensType

internal class ManualPhotoRelease(
    private val gateway: DjiMsdkGateway,
    private val exposureLensType: CameraLensType,
) {
    suspend operator fun invoke() {
        gateway.setCameraAeLockBestEffort(
            cameraLensType = exposureLensType,
            lock = false,
            reason = "MANUAL PHOTO RELEASE",
        )
    }
}
