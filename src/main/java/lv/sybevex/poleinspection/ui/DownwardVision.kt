package lv.sybevex.poleinspection.ui

import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.flightassistant.VisionAssistDirection
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager

private fun cameraStreamManager(): ICameraStreamManager = MediaDataCenter.getInstance().cameraStreamManager

/** DOWN VISION: on asks DJI for the downward Vision Assist view in the AGL card, off gives the card its scan grid back. */
internal fun MainActivity.toggleDownwardVision(button: Button) {
    downwardVisionButton = button
    val manager = cameraStreamManager()
    // A new token makes results of an earlier request stale.
    val token = ++downwardVisionAssistRequestToken
    if (downwardVisionAssistActive || downwardVisionAssistPending) {
        downwardVisionAssistPending = false
        downwardVisionAssistActive = false
        stopDownwardVisionSurface()
        downwardVisionAvailabilityListener?.let(manager::removeAvailableCameraUpdatedListener)
        downwardVisionAvailabilityListener = null
        runCatching { manager.enableStream(ComponentIndexType.VISION_ASSIST, false) }
        downwardVisionStreamEnabled = false
        manager.enableVisionAssist(false, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() = logDownwardVision("DISABLE_ASSIST_SUCCESS")
            override fun onFailure(error: IDJIError) = logDownwardVision("DISABLE_ASSIST_FAIL", error.toString())
        })
        downwardVisionDiagnosticStage = "OFF"
        downwardScanView.setVisionAssistOverlayMode(true)
        updateDownwardVisionAssistButton()
        append("DOWN VISION: izslēgts")
        return
    }
    downwardVisionAssistPending = true
    downwardVisionDiagnosticStage = "SET_DIRECTION"
    downwardVisionDiagnosticLastError = null
    updateDownwardVisionAssistButton(enabled = false)
    logDownwardVision("SET_DIRECTION_BEGIN", "direction=DOWN")
    manager.setVisionAssistViewDirection(
        VisionAssistDirection.DOWN,
        DownwardVisionDirectionCallback(token, this, manager, reportStatus = true)
    )
}

internal fun MainActivity.logDownwardVision(event: String, detail: String? = null, error: Throwable? = null) {
    Log.i(
        "DownVision",
        "$event${detail?.let { " | $it" } ?: ""} | stage=$downwardVisionDiagnosticStage dir=$downwardVisionDiagnosticDirectionResult " +
            "assist=$downwardVisionDiagnosticAssistResult stream=$downwardVisionDiagnosticStreamRequest",
        error
    )
}

/** The camera list tells when the VISION_ASSIST picture is there; then the card's surface is attached. */
internal fun MainActivity.registerDownwardVisionAvailabilityListener() {
    if (downwardVisionAvailabilityListener != null) return
    val listener = object : ICameraStreamManager.AvailableCameraUpdatedListener {
        override fun onAvailableCameraUpdated(availableCameraList: List<ComponentIndexType>) {
            runOnUiThread {
                downwardVisionStreamReceiving = ComponentIndexType.VISION_ASSIST in availableCameraList
                logDownwardVision("AVAILABLE_CAMERAS", availableCameraList.joinToString())
                if (downwardVisionStreamReceiving) startDownwardVisionSurfaceIfReady() else stopDownwardVisionSurface()
            }
        }
    }
    downwardVisionAvailabilityListener = listener
    cameraStreamManager().addAvailableCameraUpdatedListener(listener)
}

/** A surface view under the AGL card takes the VISION_ASSIST stream once assist is on and the stream is there. */
internal fun MainActivity.startDownwardVisionSurfaceIfReady() {
    if (!downwardVisionAssistActive || !downwardVisionStreamReceiving || downwardVisionSurface != null) return
    val view = downwardVisionSurfaceView ?: SurfaceView(this).also { created ->
        downwardVisionSurfaceView = created
        created.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = startDownwardVisionSurfaceIfReady()
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = releaseDownwardVisionSurface()
        })
        val column = downwardScanView.parent as ViewGroup
        column.addView(created, column.indexOfChild(downwardScanView) + 1, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    val surface = view.holder.surface
    // The surface becomes valid after layout; surfaceCreated calls again.
    if (surface == null || !surface.isValid) return
    cameraStreamManager().putCameraStreamSurface(
        ComponentIndexType.VISION_ASSIST, surface, view.width, view.height, ICameraStreamManager.ScaleType.CENTER_INSIDE
    )
    downwardVisionSurface = surface
    downwardVisionDiagnosticStage = "SURFACE_ON"
    logDownwardVision("SURFACE_PUT", "${view.width}x${view.height}")
}

internal fun MainActivity.stopDownwardVisionSurface() {
    releaseDownwardVisionSurface()
    val view = downwardVisionSurfaceView ?: return
    downwardVisionSurfaceView = null
    (view.parent as? ViewGroup)?.removeView(view)
}

private fun MainActivity.releaseDownwardVisionSurface() {
    val surface = downwardVisionSurface ?: return
    downwardVisionSurface = null
    runCatching { cameraStreamManager().removeCameraStreamSurface(surface) }
    logDownwardVision("SURFACE_REMOVED")
}

internal fun MainActivity.updateDownwardVisionAssistButton(enabled: Boolean = !downwardVisionAssistPending) {
    val button = downwardVisionButton ?: return
    button.isEnabled = enabled
    button.text = if (downwardVisionAssistActive) "DOWN VISION: IESL." else "DOWN VISION: IZSL."
}
