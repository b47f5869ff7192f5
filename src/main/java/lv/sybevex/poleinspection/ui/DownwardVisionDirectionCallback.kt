/*
 * Handles the result of setting the vision-assist direction to DOWN and, on success, chains the
 * rest of the downward vision startup: enable vision assist, then enable the VISION_ASSIST stream
 * and start the surface. Each step writes diagnostic stage and result fields on the activity and
 * logs through logDownwardVision. Every failure path rolls back the same state: it clears the
 * pending and active flags, turns overlay mode off, stops the surface, re-enables the button and
 * appends an error. Every result handler compares the captured request token with the activity's
 * current one and ignores results from a request that is no longer current.
 */
package lv.sybevex.poleinspection.ui

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.interfaces.ICameraStreamManager

/**
 * requestToken ties this callback to the request that created it; reportStatus decides whether a
 * status line is appended after a full success.
 */
class DownwardVisionDirectionCallback internal constructor(
        private val requestToken: Long,
        private val activity: MainActivity,
        private val cameraStreamManager: ICameraStreamManager,
        private val reportStatus: Boolean
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        with(activity) {
            // Results of a superseded request are ignored
            if (requestToken != activity.downwardVisionAssistRequestToken) return
            downwardVisionDiagnosticDirectionResult = "OK"
            downwardVisionDiagnosticStage = "DIRECTION_OK"
            logDownwardVision("SET_DIRECTION_SUCCESS", "direction=DOWN")
            // This first part is not posted with runOnUiThread, so it runs on the thread that
            // delivers the callback. If enableVisionAssist throws, the error goes to the onFailure
            // below instead of escaping.
            runCatching {
                downwardVisionDiagnosticStage = "ENABLE_ASSIST"
                logDownwardVision("ENABLE_ASSIST_BEGIN")
                cameraStreamManager.enableVisionAssist(
                        true,
                        object : CommonCallbacks.CompletionCallback {
                            override fun onSuccess() {
                                runOnUiThread {
                                    if (requestToken != activity.downwardVisionAssistRequestToken) return@runOnUiThread
                                    downwardVisionAssistPending = false
                                    downwardVisionAssistActive = true
                                    // Reception starts out false for the new assist session.
                                    downwardVisionStreamReceiving = false
                                    downwardVisionDiagnosticAssistResult = "OK"
                                    downwardVisionDiagnosticStage = "ASSIST_OK"
                                    logDownwardVision("ENABLE_ASSIST_SUCCESS")
                                    // Overlay mode is switched off on success as well as on every
                                    // failure path.
                                    downwardScanView.setVisionAssistOverlayMode(false)
                                    registerDownwardVisionAvailabilityListener()
                                    // A throw from enableStream is caught here, so assist stays
                                    // active, and the surface start and button update below still
                                    // run.
                                    runCatching {
                                        downwardVisionDiagnosticStage = "ENABLE_STREAM"
                                        logDownwardVision("ENABLE_STREAM_BEGIN")
                                        cameraStreamManager.enableStream(
                                                ComponentIndexType.VISION_ASSIST,
                                                true
                                        )
                                        downwardVisionDiagnosticStreamRequest = "CALL_OK"
                                        downwardVisionStreamEnabled = true
                                        logDownwardVision("ENABLE_STREAM_CALL_OK")
                                    }
                                            .onFailure {
                                                downwardVisionDiagnosticStreamRequest = "THROW"
                                                downwardVisionStreamEnabled = false
                                                downwardVisionDiagnosticStage = "STREAM_THROW"
                                                logDownwardVision("ENABLE_STREAM_THROW", error = it)
                                                append("DOWN VISION STREAM ENABLE ERROR: ${it.message}")
                                            }
                                    // Runs after either outcome of the stream call.
                                    startDownwardVisionSurfaceIfReady()
                                    updateDownwardVisionAssistButton()
                                    // The status message is appended only when reportStatus is
                                    // set; failures are appended regardless.
                                    if (reportStatus) {
                                        append(
                                                "DOWN VISION: DJI Vision Assist DOWN iesl\u0113gts AGL kart\u012bt\u0113; att\u0113ls par\u0101d\u0101s p\u0113c pacel\u0161an\u0101s, ja firmware to atbalsta"
                                        )
                                    }
                                }
                            }

                            // Assist was refused, so the state is rolled back and the button is
                            // re-enabled so the user can try again.
                            override fun onFailure(error: IDJIError) {
                                runOnUiThread {
                                    if (requestToken != activity.downwardVisionAssistRequestToken) return@runOnUiThread
                                    downwardVisionAssistPending = false
                                    downwardVisionAssistActive = false
                                    downwardScanView.setVisionAssistOverlayMode(false)
                                    stopDownwardVisionSurface()
                                    downwardVisionDiagnosticAssistResult = "FAIL"
                                    downwardVisionDiagnosticStage = "ASSIST_FAIL"
                                    downwardVisionDiagnosticLastError = error.toString()
                                    updateDownwardVisionAssistButton(enabled = true)
                                    logDownwardVision("ENABLE_ASSIST_FAIL", error.toString())
                                    append("DOWN VISION START ERROR: $error")
                                }
                            }
                        }
                )
            }
                    .onFailure {
                        // enableVisionAssist threw before any callback arrived. The same rollback
                        // as an assist failure is applied, recorded as THROW instead of FAIL and
                        // without setting the last-error field.
                        runOnUiThread {
                            if (requestToken != activity.downwardVisionAssistRequestToken) return@runOnUiThread
                            downwardVisionAssistPending = false
                            downwardVisionAssistActive = false
                            downwardScanView.setVisionAssistOverlayMode(false)
                            stopDownwardVisionSurface()
                            downwardVisionDiagnosticAssistResult = "THROW"
                            downwardVisionDiagnosticStage = "ASSIST_THROW"
                            updateDownwardVisionAssistButton(enabled = true)
                            logDownwardVision("ENABLE_ASSIST_THROW", error = it)
                            append("DOWN VISION START ERROR: ${it.message}")
                        }
                    }
        }
    }

    /**
     * Setting the direction failed, so assist was never requested. The rollback matches the later
     * failure paths but records the stage as DIRECTION_FAIL.
     */
    override fun onFailure(error: IDJIError) {
        with(activity) {
            runOnUiThread {
                if (requestToken != activity.downwardVisionAssistRequestToken) return@runOnUiThread
                downwardVisionAssistPending = false
                downwardVisionAssistActive = false
                downwardScanView.setVisionAssistOverlayMode(false)
                stopDownwardVisionSurface()
                downwardVisionDiagnosticDirectionResult = "FAIL"
                downwardVisionDiagnosticStage = "DIRECTION_FAIL"
                downwardVisionDiagnosticLastError = error.toString()
                updateDownwardVisionAssistButton(enabled = true)
                logDownwardVision("SET_DIRECTION_FAIL", error.toString())
                append("DOWN VISION DIRECTION ERROR: $error")
            }
        }
    }
}
