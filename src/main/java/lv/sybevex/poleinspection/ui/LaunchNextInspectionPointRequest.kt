/*
 * Asks the gateway for the next inspection point, or to skip the current one. If no inspection
 * loop was active, it sets the running flag and sharpness mode just for the call and reports
 * through handleInspectionCommandResult. If a loop was already active, it leaves that state as it
 * was and reports the outcome itself, with an error beep on failure.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.launchNextInspectionPointRequest(
    loopWasActive: Boolean,
    skipCurrent: Boolean
) {
    // This toggle and the finally cleanup use the same condition, so an already active loop keeps
    // its flag, sharpness mode and reticle target.
    if (!loopWasActive) {
        inspectionMissionRunning = true
        setInspectionSharpnessMode(true)
    }

    val result = try {
        gateway.requestNextInspectionPoint(skipCurrent = skipCurrent)
    } finally {
        if (!loopWasActive) {
            inspectionMissionRunning = false
            setInspectionSharpnessMode(false)
            cameraReticleView.setMissionTarget(null, null)
        }
    }

    if (loopWasActive) {
        result.fold(
            onSuccess = {
                val message = if (skipCurrent) {
                    "INSPECTION: pieprasīts izlaist pašreizējo punktu un lidot tālāk"
                } else {
                    "INSPECTION: pieprasīts nākamais inspekcijas punkts"
                }

                append(message)
                routePreviewView.setFlightStatus(message)
                updateCameraInfoOverlay(message)
            },
            onFailure = { error ->
                val message = "NĀKAMAIS PUNKTS ERROR: ${error.message}"
                append(message)
                routePreviewView.setFlightStatus(message)
                updateCameraInfoOverlay(message)
                playErrorBeep()
            }
        )
    } else {
        // The previewed route size is used as the point count because this request carries no
        // route of its own.
        handleInspectionCommandResult(
            result,
            lastPreviewRoute.size,
            "INSPECTION NEXT"
        )
    }
}
