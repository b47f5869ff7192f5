/*
 * Handles a manual photo request by throttling repeat taps, taking the photo through the gateway
 * and reporting each stage to the log, the flight status and the camera overlay. The shared
 * lastManualPhotoMs is set before the capture, so taps within 1.2 s are refused. Inspection
 * progress and drone state are read before the shot. On success the photo is logged with pole,
 * waypoint and sensor metadata, and the point is marked captured. On failure the mini preview
 * shows an error.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.mission.PhotoLogExtra

private const val MANUAL_PHOTO_MIN_INTERVAL_MS = 1200L

internal suspend fun MainActivity.capturePhotoManually() {
    val now = System.currentTimeMillis()
    if (now - lastManualPhotoMs < MANUAL_PHOTO_MIN_INTERVAL_MS) {
        // Example: the last capture was at 10 000 ms and now is 10 500 ms, so remaining is 700 ms,
        // shown as 0.7s.
        val remaining = MANUAL_PHOTO_MIN_INTERVAL_MS - (now - lastManualPhotoMs)
        val msg = "PHOTO: pagaidi vēl ${remaining / 1000.0}s, kamera vēl saglabā iepriekšējo foto"
        append(msg)
        routePreviewView.setFlightStatus(msg)
        updateCameraInfoOverlay(msg)
        return
    }
    // This is set before the suspending capture, so a second tap while the capture is still
    // running is also throttled.
    lastManualPhotoMs = now

    // The same planned path and timestamp are reused in the log entry and in every status line.
    val filenamePreview = plannedPhotoPathForCurrentContext(timestampMs = now)
    val pendingMsg = "PHOTO: spiežam foto | $filenamePreview"
    append(pendingMsg)
    routePreviewView.setFlightStatus(pendingMsg)
    updateCameraInfoOverlay(pendingMsg)
    val contextBeforePhoto = gateway.inspectionProgressSnapshot
    markMiniPhotoPending(reason = "MANUĀLS FOTO", currentWaypointNameValue = contextBeforePhoto?.currentWaypointName)
    val hardwareStateBeforePhoto = gateway.getDroneState().getOrNull()
    // This is read again after the drone-state call, and this later snapshot supplies the logged
    // route point.
    val photoContext = gateway.inspectionProgressSnapshot

    val result = gateway.takePhotoNow()
    val status = result.fold(
        onSuccess = {
            val pole = runCatching { controller.currentPole() }.getOrNull()
            val order = photoLogWriter.logPhoto(
                pole = pole,
                source = "manual",
                routePoint = photoContext?.currentWaypointName,
                plannedRelativePath = filenamePreview,
                timestampMs = now,
                extra = PhotoLogExtra(
                    camera = "Matrice4E",
                    measuredPoleDistanceM = lastMeasuredPoleDistanceM,
                    poleHeightMeasurement = lastPoleHeightMeasurement,
                    gimbalPitchDeg = hardwareStateBeforePhoto?.gimbalPitchDeg,
                    yawDeg = hardwareStateBeforePhoto?.yawDeg,
                    droneState = hardwareStateBeforePhoto,
                    captureMode = "MANUAL",
                    waypointStatus = "MANUAL_CAPTURED",
                    positionMode = latestRtkHealthSnapshot?.positionMode?.name,
                    reportedHorizontalAccuracyM = latestRtkHealthSnapshot?.horizontalAccuracyM
                )
            )
            gateway.markCurrentInspectionPointManualPhotoCaptured()
            playPhotoCapturedBeep()
            "PHOTO OK: order=$order | planned=$filenamePreview"
        },
        onFailure = { error ->
            // A failed capture lifts the throttle so the user can retry at once
            lastManualPhotoMs = 0L
            val text = error.message ?: "kamera aizņemta vai foto komanda noraidīta"
            markMiniPhotoError(reason = "FOTO KĻŪDA · ${currentMiniZoomText()}")
            "PHOTO ERROR: $text | planned=$filenamePreview"
        }
    )
    // The success or error text goes to the same three outputs as the pending message.
    append(status)
    routePreviewView.setFlightStatus(status)
    updateCameraInfoOverlay(status)
}
