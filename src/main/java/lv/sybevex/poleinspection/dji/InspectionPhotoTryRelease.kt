/*
 * Invoking it unlocks auto-exposure on the setup's lens through the gateway, passing a reason such
 * as "POLE PHOTO TRY 2 RELEASE" for label POLE and attempt 2.
 */
package lv.sybevex.poleinspection.dji

internal class InspectionPhotoTryRelease(
    private val gateway: DjiMsdkGateway,
    private val cameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    private val label: String,
    private val attemptNumber: Int,
) {
    suspend operator fun invoke() {
        gateway.setCameraAeLockBestEffort(
            cameraLensType = cameraSetup.lensType,
            lock = false,
            reason = "$label PHOTO TRY $attemptNumber RELEASE",
        )
    }
}
