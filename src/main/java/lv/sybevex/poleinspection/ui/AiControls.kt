package lv.sybevex.poleinspection.ui

import android.os.SystemClock
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lv.sybevex.poleinspection.BuildConfig
import lv.sybevex.poleinspection.dji.DjiMsdkGateway
import lv.sybevex.poleinspection.perception.AiAssistedFlightController
import lv.sybevex.poleinspection.perception.AiVideoGeneratedMedia
import lv.sybevex.poleinspection.perception.DjiPerceptionDiagnostics
import lv.sybevex.poleinspection.perception.PerceptionSnapshot

/** AI WIDE diagnostics with the screen's context: active pole, inspection point, mission folder, camera. */
internal fun MainActivity.createPerceptionDiagnostics() = DjiPerceptionDiagnostics(
    this,
    activePoleIdProvider = { activePoleIdOrNull() ?: "NO_POLE" },
    activeInspectionPointProvider = { gateway.inspectionProgressSnapshot?.currentWaypointName },
    missionFolderProvider = { startMissionFolder() },
    appVersionProvider = { currentStatusApiAppVersion() ?: "unknown" },
    cameraSourceProvider = { (gateway as? DjiMsdkGateway)?.currentCameraSource ?: "UNKNOWN" },
    cameraZoomProvider = { (gateway as? DjiMsdkGateway)?.currentCameraZoomRatio ?: 1.0 },
    onSnapshot = { snapshot -> showPerceptionSnapshot(snapshot) },
    onStatus = { line -> append(line) },
)

/** The AI flight reads the newest snapshot and frame of the AI WIDE diagnostics. */
internal fun MainActivity.createAiFlightController() = AiAssistedFlightController(
    gateway,
    perceptionDiagnostics::latestSnapshot,
    perceptionDiagnostics::latestFrameCopy,
    onStatus = { status ->
        runOnUiThread {
            append(status.message)
            routePreviewView.setFlightStatus(status.message)
        }
    },
    // Centred over the pole: the hover position becomes the pole centre, as AI CENTRS does by hand.
    onCentered = { runOnUiThread { lifecycleScope.launch { setPoleCenterFromHover() } } },
    logger = { line -> append(line) },
)

internal fun MainActivity.currentStatusApiAppVersion(): String? = BuildConfig.VERSION_NAME

private fun MainActivity.activePoleIdOrNull(): String? = activePoleOrNull()?.id

/** Snapshots arrive on the main thread; the reticle status shows what the model tracks. */
private fun MainActivity.showPerceptionSnapshot(snapshot: PerceptionSnapshot) {
    // While AI video records, its status line has the reticle.
    if (aiVideoTelemetryJob != null) return
    val pole = snapshot.poleCenterXNormalized?.let { "stabs x=${"%.2f".format(it)}" } ?: "stabs -"
    cameraReticleView.setStatus("AI WIDE ${snapshot.trackingState.name} · $pole · vadi ${"%.2f".format(snapshot.wireConfidence)}")
}

// ---------------------------------------------------------------- AI WIDE test

internal fun MainActivity.toggleAiWideTest(button: Button) {
    if (perceptionDiagnostics.isActive) {
        perceptionDiagnostics.stop()
        aiFlightModeGate.shadowEnabled = false
    } else {
        perceptionDiagnostics.start().onFailure { playErrorBeep() }
        // The model only watches (SHADOW) until AI flight is switched on.
        if (!aiFlightModeGate.aiEnabled) aiFlightModeGate.shadowEnabled = perceptionDiagnostics.isActive
    }
    button.text = if (perceptionDiagnostics.isActive) "AI WIDE: IESL." else "AI WIDE: IZSL."
}

/** Ends the AI WIDE test and zips the mission folder; the export blocks, so it runs off the UI thread. */
internal suspend fun MainActivity.exportAiTest(aiWideButton: Button) {
    append("AI EKSPORTS: pabeidzam AI testu…")
    val result = kotlinx.coroutines.withContext(Dispatchers.IO) { finishAiTestAndExportResult() }
    // The export ends the AI WIDE session as its switch does.
    aiFlightModeGate.shadowEnabled = false
    aiWideButton.text = "AI WIDE: IZSL."
    result.fold(
        onSuccess = { append("AI EKSPORTS: ${it.archiveFile.absolutePath} (${it.sizeBytes} B, kadri ${it.framesRecorded}, SHA-256 ${it.sha256})") },
        onFailure = { append("AI EKSPORTS ERROR: ${it.message}"); playErrorBeep() },
    )
}

// ---------------------------------------------------------------- AI video

internal suspend fun MainActivity.toggleAiVideoCapture(button: Button) {
    val realGateway = gateway as DjiMsdkGateway
    if (aiVideoTelemetryJob == null) startAiVideo(realGateway) else stopAiVideo(realGateway)
    button.text = if (aiVideoTelemetryJob != null) "AI VIDEO: REC" else "AI VIDEO: IZSL."
}

private suspend fun MainActivity.startAiVideo(realGateway: DjiMsdkGateway) {
    val missionFolder = startMissionFolder()
    val wallMs = System.currentTimeMillis()
    val elapsedMs = SystemClock.elapsedRealtime()
    var cameraStarted = false
    try {
        val cameraStatus = startAiVideoCameraStatus(realGateway)
        cameraStarted = true
        val sessionDirectory = aiVideoSessionDirectory(missionFolder, wallMs, elapsedMs, cameraStatus)!!
        captureAiVideoMask(aiVideoSessionRecorder.currentSessionId()!!, sessionDirectory, wallMs, elapsedMs)
        listenForGeneratedMedia()
        append("AI VIDEO: ieraksts sākts | ${sessionDirectory.absolutePath}")
    } catch (e: Exception) {
        val cameraStatus = stopAiVideoCameraStatus(cameraStarted, realGateway)
        finishAiVideoStartError(e, cameraStatus, stopStartErrorMaskCapture())
        append("AI VIDEO START ERROR: ${e.message}")
        playErrorBeep()
        return
    }
    // Telemetry about every 200 ms while the camera records.
    aiVideoTelemetryJob = lifecycleScope.launch {
        while (isActive) {
            gateway.getDroneState().onSuccess { state ->
                val flying = runCatching {
                    KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyIsFlying))
                }.getOrNull() == true
                aiVideoSessionRecorder.recordTelemetry(
                    System.currentTimeMillis(), SystemClock.elapsedRealtime(), state, flying,
                    realGateway.getAiVideoCameraStatus(), realGateway.currentCameraSource,
                    realGateway.currentCameraZoomRatio, activePoleIdOrNull(),
                )
            }
            renderAiVideoTelemetryStatus()
            delay(AI_VIDEO_TELEMETRY_INTERVAL_MS)
        }
    }
}

/** Files the camera writes reach the recorder, which keeps those of the session and of its grace period after stop. */
private fun MainActivity.listenForGeneratedMedia() {
    val key = KeyTools.createKey(CameraKey.KeyNewlyGeneratedMediaFile)
    KeyManager.getInstance().cancelListen(key, aiVideoSessionRecorder)
    KeyManager.getInstance().listen(key, aiVideoSessionRecorder) { _, media ->
        media ?: return@listen
        val created = media.createTime?.run { "%04d-%02d-%02dT%02d:%02d:%02d".format(Locale.US, year, month, day, hour, minute, second) }
        aiVideoSessionRecorder.recordGeneratedMedia(
            AiVideoGeneratedMedia(System.currentTimeMillis(), media.type?.name ?: "UNKNOWN", media.index, media.fileSize, created)
        )
    }
}

private suspend fun MainActivity.stopAiVideo(realGateway: DjiMsdkGateway) {
    aiVideoTelemetryJob?.cancel()
    aiVideoTelemetryJob = null
    val stopResult = stopAiVideoCaptureResult(realGateway)
    val finalCameraStatus = stopResult.getOrElse { realGateway.getAiVideoCameraStatus() }
    val status = recordAiVideoCaptureStop(stopResult, finalCameraStatus, stopAiVideoMaskCapture())
    append("AI VIDEO: apturēts | telemetrija ${status.telemetryRows} | ${status.sessionDirectoryPath}")
    stopResult.onFailure { append("AI VIDEO STOP ERROR: ${it.message}"); playErrorBeep() }
}

internal fun MainActivity.renderAiVideoCaptureStatus() {
    val recorder = aiVideoSessionRecorder.status()
    val masks = perceptionDiagnostics.getAiVideoMaskCaptureStatus()
    cameraReticleView.setStatus("AI VIDEO REC · telemetrija ${recorder.telemetryRows} · maskas ${masks.masksSaved}")
}

// ---------------------------------------------------------------- AI-assisted flight

/** AI ON arms the flight controller (motion only after a button) and needs the AI WIDE model running. */
internal fun MainActivity.toggleAiFlight(button: Button) {
    if (aiFlightModeGate.motionEnabled) {
        aiFlightModeGate.aiEnabled = false
        aiFlightController.deactivate()
    } else {
        if (!perceptionDiagnostics.isActive) perceptionDiagnostics.start()
        aiFlightModeGate.aiEnabled = true
        aiFlightController.activate()
    }
    button.text = if (aiFlightModeGate.motionEnabled) "AI: IESL." else "AI: IZSL."
}

internal fun MainActivity.startAiWireFollow() {
    val pole = activePoleOrNull()
    if (pole == null) {
        append("AI UZ STABU ERROR: nav aktīvā staba — importē KMZ")
        playErrorBeep()
        return
    }
    startAiMotion("UZ STABU") { aiFlightController.startWireFollow(pole, flightParams.safeTransitAltitudeM) }
}

/** Motion starts only with AI ON (the gate's AI_ASSIST mode); in LEGACY or SHADOW the button refuses. */
internal fun MainActivity.startAiMotion(label: String, start: () -> Result<Unit>) {
    if (!aiFlightModeGate.motionEnabled) {
        append("AI $label: vispirms ieslēdz AI ON")
        playErrorBeep()
        return
    }
    start().onFailure {
        append("AI $label ERROR: ${it.message}")
        playErrorBeep()
    }
}

/** onDestroy: AI flight hovers and stops, the model closes, a running AI video recording stops. */
internal fun MainActivity.closeAiControls() {
    KeyManager.getInstance().cancelListen(aiVideoSessionRecorder)
    aiFlightController.close()
    perceptionDiagnostics.close()
    stopDownwardVisionSurface()
    if (aiVideoTelemetryJob == null) return
    aiVideoTelemetryJob?.cancel()
    aiVideoTelemetryJob = null
    (gateway as? DjiMsdkGateway)?.let { realGateway ->
        // lifecycleScope ends with the activity; the stop must still reach the camera.
        CoroutineScope(Dispatchers.Default).launch { realGateway.stopAiVideoCaptureForDestroy() }
    }
}

private const val AI_VIDEO_TELEMETRY_INTERVAL_MS = 200L
