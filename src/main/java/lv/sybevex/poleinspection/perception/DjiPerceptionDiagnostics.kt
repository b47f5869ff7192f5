/*
 * Runs a throttled shadow segmentation pipeline on the main camera's RGBA_8888 stream. The camera
 * callback letterboxes a frame into a shared RGB buffer, and a single background thread runs
 * OnnxWideSegmenter on it. WideAiTemporalTracker smooths the result, which then goes to the
 * session and video-mask recorders and, on the main thread, to onSnapshot. Model loading finishes
 * asynchronously after start, and frames are ignored until modelReady is set. Starting an inactive
 * session, stopping an active one and every export bump lifecycleGeneration, so queued work
 * holding an older generation drops its results. Runtime messages logged before a session recorder
 * exists are buffered and replayed into it once it is ready.
 */
package lv.sybevex.poleinspection.perception

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import lv.sybevex.poleinspection.perception.OnnxWideSegmenter.Companion.MODEL_INPUT_SIZE

/**
 * AI WIDE studenta SHADOW diagnostika.
 *
 * No MSDK RGBA_8888 kadra tiek izveidots 640×640 RGB ievads ar letterbox.
 */
class DjiPerceptionDiagnostics(
    context: Context,
    private val activePoleIdProvider: () -> String,
    private val activeInspectionPointProvider: () -> String?,
    private val missionFolderProvider: () -> File,
    private val appVersionProvider: () -> String,
    private val cameraSourceProvider: () -> String,
    private val cameraZoomProvider: () -> Double,
    private val onSnapshot: (PerceptionSnapshot) -> Unit,
    private val onStatus: (String) -> Unit
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Model loading, inference, segmenter closing and recorder shutdown all run on this one thread
     * in submission order, so analyse and close on the segmenter never overlap. As a daemon with
     * priority one below normal, it does not hold the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sybevex-wide-student").apply {
            priority = Thread.NORM_PRIORITY - 1
            isDaemon = true
        }
    }

    /**
     * Set when the camera callback hands a frame to the executor and cleared in that task's
     * finally. While it is set, new frames are dropped, so rgbBuffer is not refilled while an
     * inference task is running.
     */
    private val processing = AtomicBoolean(false)
    private val active = AtomicBoolean(false)
    private val modelReady = AtomicBoolean(false)
    private val sequence = AtomicLong(0L)
    /**
     * Asynchronous work captures this value and discards its results once it no longer matches.
     * Example: start takes generation 1, and a stop before the model loads moves it to 2. The load
     * task then closes its new segmenter and ends the new recorder with START_CANCELLED.
     */
    private val lifecycleGeneration = AtomicLong(0L)
    /**
     * Reset from the calling thread on start and teardown; update and error are called only from
     * executor tasks.
     */
    private val tracker = WideAiTemporalTracker()
    /**
     * Single reusable letterbox output, three bytes per pixel of the square model input,
     * overwritten by each accepted frame.
     */
    private val rgbBuffer = ByteArray(MODEL_INPUT_SIZE * MODEL_INPUT_SIZE * 3)
    /**
     * Holds level, event and message triples while no session recorder is set. It is guarded by
     * pendingRuntimeLock and capped at MAX_PENDING_RUNTIME_EVENTS.
     */
    private val pendingRuntimeEvents = mutableListOf<Triple<String, String, String>>()
    private val pendingRuntimeLock = Any()

    /**
     * These fields are written on one thread and read on others (the camera callback, the executor
     * and outside callers), so each write is made visible without locking.
     */
    @Volatile private var segmenter: OnnxWideSegmenter? = null
    @Volatile private var recorder: WideAiSessionRecorder? = null
    @Volatile private var videoMaskRecorder: AiVideoMaskRecorder? = null
    @Volatile private var latestAnalysisFrame: PerceptionAnalysisFrame? = null
    @Volatile private var latestSnapshot: PerceptionSnapshot? = null
    /**
     * Elapsed-realtime of the last frame sent to inference; zero lets the first frame after start
     * pass the throttle.
     */
    @Volatile private var lastAcceptedFrameMs = 0L

    /**
     * Returns success as soon as the frame listener is registered and the load task is queued. The
     * model's outcome arrives later through onStatus. Calling it while already active returns
     * success without touching the running session.
     */
    @Synchronized
    fun start(): Result<Unit> {
        if (active.get()) return Result.success(Unit)

        // A new generation is taken before the listener is added, so any task still queued from an
        // earlier session sees a mismatch.
        val generation = lifecycleGeneration.incrementAndGet()
        active.set(true)
        modelReady.set(false)
        lastAcceptedFrameMs = 0L
        tracker.reset(starting = true)
        postStatus("AI WIDE STUDENT 640: startē modeli — SHADOW, kustība bloķēta")

        return runCatching {
            MediaDataCenter.getInstance().cameraStreamManager.addFrameListener(
                ComponentIndexType.LEFT_OR_MAIN,
                ICameraStreamManager.FrameFormat.RGBA_8888,
                frameListener
            )
            // Loading happens off the caller's thread, so start returns before the model exists.
            executor.execute {
                // Iepriekšējo sesiju aizver pirms jaunās sesijas sākšanas.
                runCatching { recorder?.stopSession("NEW_AI_SESSION") }
                runCatching {
                    val newSegmenter = OnnxWideSegmenter(appContext)
                    val newRecorder = WideAiSessionRecorder(appContext)
                    // If the recorder cannot start, the segmenter already created is closed before
                    // the error reaches the outer onFailure.
                    val logFile = runCatching {
                        newRecorder.start(
                            missionFolder = missionFolderProvider(),
                            appVersion = appVersionProvider(),
                            initialPoleId = activePoleIdProvider(),
                            initialInspectionPoint = activeInspectionPointProvider()
                        )
                    }.onFailure { newSegmenter.close() }.getOrThrow()
                    // Rechecked after the slow load: a stop or a newer start in the meantime makes
                    // this generation stale, so the new objects are released instead of published.
                    if (!active.get() || generation != lifecycleGeneration.get()) {
                        newSegmenter.close()
                        newRecorder.stopSession("START_CANCELLED")
                    } else {
                        segmenter = newSegmenter
                        recorder = newRecorder
                        // Buffered messages are replayed into the new recorder before modelReady
                        // lets frames through.
                        flushPendingRuntimeEvents(newRecorder)
                        modelReady.set(true)
                        postStatus("AI WIDE STUDENT 640: GATAVS — SHADOW | LOG: ${logFile.absolutePath}")
                    }
                }.onFailure { error ->
                    modelReady.set(false)
                    // A failed start of this generation switches the AI off, so the next start loads again.
                    if (generation == lifecycleGeneration.get()) stop()
                    recordAiError(
                        "MODEL_START",
                        error,
                        "AI WIDE MODEL ERROR: ${error.javaClass.simpleName}: ${error.message ?: "nezināma kļūda"}"
                    )
                }
            }
        }.onFailure { error ->
            active.set(false)
            // Reaching here means registering the frame listener threw, so no load task was queued
            // and the generation taken above is simply left behind.
            modelReady.set(false)
            recordAiError(
                "START",
                error,
                "AI WIDE START ERROR: ${error.message ?: error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Only an active session is torn down; otherwise just a running video-mask capture is stopped.
     * Listener removal and state clearing happen on the caller. Closing the segmenter and ending
     * the recorder session are queued behind any inference already on the executor.
     */
    @Synchronized
    fun stop() {
        val wasActive = active.getAndSet(false)
        if (!wasActive) {
            runCatching { videoMaskRecorder?.stop("AI_ALREADY_OFF") }
            return
        }

        // Bumping the generation makes queued inference tasks discard their results, and makes
        // pending onSnapshot posts skip delivery.
        lifecycleGeneration.incrementAndGet()
        modelReady.set(false)
        runCatching {
            MediaDataCenter.getInstance().cameraStreamManager.removeFrameListener(frameListener)
        }
        latestAnalysisFrame = null
        latestSnapshot = null
        tracker.reset(starting = false)
        runCatching { videoMaskRecorder?.stop("AI_TOGGLE_OFF") }

        // The recorder field stays set after its session is stopped, so a later
        // finishAiTestAndExport uses it instead of reattaching.
        executor.execute {
            runCatching { segmenter?.close() }
            segmenter = null
            runCatching { recorder?.stopSession("AI_TOGGLE_OFF") }
        }
        postStatus("AI WIDE STUDENT: OFF — legacy lidojums nav mainīts")
    }

    val isActive: Boolean get() = active.get()

    val isModelReady: Boolean get() = modelReady.get()

    /**
     * Fails with IllegalStateException inside the Result unless the AI session is active. The new
     * recorder is started before the old one is stopped, so a failed start leaves the current
     * capture running. On success, the old capture ends with reason REPLACED and the new mask
     * directory is returned.
     */
    @Synchronized
    fun startAiVideoMaskCapture(
        sessionId: String,
        sessionDirectory: File,
        captureStartWallTimeMs: Long,
        captureStartElapsedRealtimeMs: Long
    ): Result<File> = runCatching {
        if (!active.get()) {
            throw IllegalStateException("AI WIDE modelis nav ieslēgts")
        }
        val candidate = AiVideoMaskRecorder()
        val maskDirectory = candidate.start(
            sessionId = sessionId,
            sessionDirectory = sessionDirectory,
            captureStartWallTimeMs = captureStartWallTimeMs,
            captureStartElapsedRealtimeMs = captureStartElapsedRealtimeMs,
            appVersion = appVersionProvider(),
            modelLabel = "SYBEVEX_WIDE_STUDENT_640"
        )
        videoMaskRecorder?.stop("REPLACED")
        videoMaskRecorder = candidate
        recordRuntimeMessage(
            level = "INFO",
            event = "AI_VIDEO_MASK_START",
            message = maskDirectory.absolutePath
        )
        maskDirectory
    }

    @Synchronized
    fun stopAiVideoMaskCapture(
        reason: String
    ): AiVideoMaskCaptureStatus {
        // With no capture ever started, an all-empty status is returned, and the stop event is
        // still logged with zero counts.
        val finalStatus = videoMaskRecorder?.stop(reason)
            ?: AiVideoMaskCaptureStatus(false, null, null, 0L, 0, 0, 0, 0, 0L, null)
        recordRuntimeMessage(
            level = "INFO",
            event = "AI_VIDEO_MASK_STOP",
            message =
                "$reason; frames=${finalStatus.framesObserved}; sets=${finalStatus.frameSetsSaved}; " +
                    "masks=${finalStatus.masksSaved}"
        )
        return finalStatus
    }

    /**
     * The fallback applies only until startAiVideoMaskCapture first succeeds, since nothing here
     * clears videoMaskRecorder.
     */
    fun getAiVideoMaskCaptureStatus(): AiVideoMaskCaptureStatus =
        videoMaskRecorder?.status() ?: AiVideoMaskCaptureStatus(false, null, null, 0L, 0, 0, 0, 0, 0L, null)

    /**
     * The fallback applies only before any session recorder was set, since nothing here clears
     * recorder.
     */
    fun getAiTestStatus(): WideAiTestRecorderStatus =
        recorder?.status() ?: WideAiTestRecorderStatus(false, null, null, null, 0L, 0L, 0L, 0, null, null)

    /**
     * Aptur kadru plūsmu un izpildītāja pavedienā izveido AI testa ZIP eksportu,
     * gaidot rezultātu ne ilgāk par EXPORT_TIMEOUT_SECONDS.
     */
    fun finishAiTestAndExport(): Result<WideAiTestExport> {
        // Teardown mirrors stop but runs unconditionally, even when no session is active, and does
        // not take the instance lock.
        active.set(false)
        lifecycleGeneration.incrementAndGet()
        modelReady.set(false)
        runCatching {
            MediaDataCenter.getInstance().cameraStreamManager.removeFrameListener(frameListener)
        }
        latestAnalysisFrame = null
        latestSnapshot = null
        tracker.reset(starting = false)
        runCatching { videoMaskRecorder?.stop("AI_EXPORT") }

        return runCatching {
            // Runs on the executor, so it follows any queued inference and the cleanup queued by
            // stop. The caller blocks for up to EXPORT_TIMEOUT_SECONDS. A timeout or a task
            // exception becomes a failed Result, which is reported as EXPORT.
            executor.submit<WideAiTestExport> {
                // If close throws, the field is still cleared and the exception fails the export.
                try {
                    segmenter?.close()
                } finally {
                    segmenter = null
                }
                // Without a recorder from this instance, attachExisting is asked to reopen test
                // data in the current mission folder. A false answer aborts the export, and a
                // successful attach is kept for later status queries.
                val activeRecorder = recorder ?: WideAiSessionRecorder(appContext).also { attached ->
                    val ready = attached.attachExisting(
                        missionFolderProvider(),
                        appVersionProvider()
                    )
                    if (!ready) throw IllegalStateException("Pašreizējā misijas mapē nav AI_TEST datu")
                    recorder = attached
                }
                activeRecorder.recordRuntime("INFO", "FINISH_AND_EXPORT", "Pabeidz AI testu un veido SYBEVEX_AI_TEST ZIP")
                activeRecorder.finishAndExport()
            }.get(EXPORT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }.onSuccess { export ->
            postStatus("AI TESTA ZIP GATAVS: ${export.archiveFile.absolutePath}")
        }.onFailure { error ->
            recordAiError(
                "EXPORT",
                error,
                "AI TESTA ZIP ERROR: ${error.message ?: error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Null before the first processed frame, and again after stop or export clears it.
     */
    fun latestFrameCopy(): PerceptionAnalysisFrame? =
        latestAnalysisFrame?.deepCopy()

    fun latestSnapshot(): PerceptionSnapshot? = latestSnapshot

    /**
     * shutdown still runs tasks already queued, including the cleanup queued by stop, but accepts
     * no new ones.
     */
    override fun close() {
        stop()
        executor.shutdown()
    }

    /**
     * Called on the camera stream's thread. It does the cheap checks and the letterbox copy
     * inline, then hands inference to the executor.
     */
    private val frameListener = object : ICameraStreamManager.CameraFrameListener {
        override fun onFrame(
            frameData: ByteArray,
            offset: Int,
            length: Int,
            width: Int,
            height: Int,
            format: ICameraStreamManager.FrameFormat
        ) {
            // Frames are ignored during the asynchronous model load and after any teardown.
            if (!active.get() || !modelReady.get()) return
            if (format != ICameraStreamManager.FrameFormat.RGBA_8888 || width <= 0 || height <= 0 || length <= 0) return

            val now = SystemClock.elapsedRealtime()
            // Frames are admitted at most once per FRAME_INTERVAL_MS. The timestamp moves only for
            // a frame that also wins the processing flag, so a frame dropped because inference is
            // busy does not restart the interval.
            if (now - lastAcceptedFrameMs < FRAME_INTERVAL_MS) return
            if (!processing.compareAndSet(false, true)) return
            lastAcceptedFrameMs = now

            // Captured before the copy, so the task can tell whether a stop or restart happened
            // while it waited in the queue.
            val generation = lifecycleGeneration.get()
            val preparedFrame = try {
                prepareRgbaFrame(frameData, offset, length, width, height)
            } catch (error: Throwable) {
                // Any failure here, such as a buffer shorter than width × height × 4, must release
                // the flag at once, because no task will run to clear it.
                processing.set(false)
                recordAiError(
                    "PREPARE_FRAME",
                    error,
                    "AI WIDE FRAME ERROR: ${error.message ?: error.javaClass.simpleName}"
                )
                return
            }

            executor.execute {
                try {
                    // A task queued before a stop exits without touching the segmenter; the
                    // finally block still releases the flag.
                    if (!active.get() || generation != lifecycleGeneration.get()) return@execute
                    val currentSegmenter = segmenter
                        ?: throw IllegalStateException("WIDE student modelis nav ielādēts")
                    val inference = currentSegmenter.analyse(preparedFrame)
                    // Stale results are not published, and their mask bitmap is recycled because
                    // no snapshot will hold it.
                    if (!active.get() || generation != lifecycleGeneration.get()) {
                        inference.maskBitmap?.recycle()
                        return@execute
                    }

                    val trackingResult = tracker.update(inference)
                    val snapshot = buildSnapshot(inference, trackingResult)
                    latestSnapshot = snapshot
                    // The luma frame is derived from the shared RGB buffer while this task still
                    // holds the processing flag.
                    latestAnalysisFrame = buildLegacyAnalysisFrame(preparedFrame)

                    val activePoleId = activePoleIdProvider()
                    val activeInspectionPointLabel = activeInspectionPointProvider()
                    // Session-log failures are logged and shown as a status, but the snapshot is
                    // still delivered.
                    runCatching {
                        recorder?.record(snapshot, preparedFrame, activePoleId, activeInspectionPointLabel)
                    }.onFailure { error ->
                        recordRuntimeMessage(
                            level = "ERROR",
                            event = "RECORD_FRAME",
                            message = "${error.javaClass.simpleName}: ${error.message ?: "nezināma kļūda"}"
                        )
                        postStatus("AI WIDE LOG ERROR: ${error.javaClass.simpleName}: ${error.message ?: "nezināma kļūda"}")
                    }

                    // Video-mask failures are only logged, with no status message.
                    runCatching {
                        videoMaskRecorder?.record(
                            snapshot = snapshot,
                            frame = preparedFrame,
                            activePoleId = activePoleId,
                            inspectionPoint = activeInspectionPointLabel,
                            cameraSource = cameraSourceProvider(),
                            cameraZoomRatio = cameraZoomProvider()
                        )
                    }.onFailure { error ->
                        recordRuntimeMessage(
                            level = "ERROR",
                            event = "AI_VIDEO_MASK_FRAME",
                            message = "${error.javaClass.simpleName}: ${error.message ?: "nezināma kļūda"}"
                        )
                    }

                    // The generation is checked again when the main thread runs the post, since a
                    // stop may land in between.
                    mainHandler.post {
                        if (active.get() && generation == lifecycleGeneration.get()) onSnapshot(snapshot)
                    }
                    // A status line is emitted only when the tracker changes state, not for every
                    // frame.
                    if (trackingResult.stateChanged) postStatus(statusLine(snapshot))
                } catch (error: Throwable) {
                    // Errors from a stale session are swallowed. Current ones go through the
                    // tracker first, so its state reflects the failure before it is reported.
                    if (active.get() && generation == lifecycleGeneration.get()) {
                        val trackingResult = tracker.error("${error.javaClass.simpleName}: ${error.message ?: "nezināma kļūda"}")
                        recordAiError(
                            "INFERENCE",
                            error,
                            "AI WIDE ${trackingResult.state.name}: ${trackingResult.message}"
                        )
                    }
                } finally {
                    processing.set(false)
                }
            }
        }
    }

    /**
     * Fills the snapshot positionally from the inference result, taking route and target-pole
     * confidences from the class summaries; an absent class falls back to an empty summary.
     * sequence is never reset, so numbering starts at 1 and continues across every session of this
     * instance.
     */
    private fun buildSnapshot(inference: WideAiInferenceResult, trackingResult: WideAiTrackingResult): PerceptionSnapshot {
        val route = inference.classSummaries[WideAiClass.ROUTE_WIRE_TO_TARGET] ?: WideAiClassSummary()
        val targetPole = inference.classSummaries[WideAiClass.TARGET_POLE] ?: WideAiClassSummary()
        return PerceptionSnapshot(
            inference.timestampMs,
            inference.sourceWidth,
            inference.sourceHeight,
            inference.inputSize,
            inference.inputSize,
            inference.routeWireAngleDeg,
            route.bestConfidence,
            inference.routeWireCenterXNormalized,
            inference.targetPoleCenterXNormalized,
            inference.targetPoleConfidence,
            inference.targetPoleCenterXNormalized,
            inference.targetPoleCenterYNormalized,
            targetPole.bestConfidence,
            0.0f,
            inference.processingTimeMs,
            sequence.incrementAndGet(),
            trackingState = trackingResult.state,
            trackingMessage = trackingResult.message,
            targetTrackId = trackingResult.trackId,
            stableRouteFrames = trackingResult.stableRouteFrames,
            stableTargetFrames = trackingResult.stableTargetFrames,
            targetLostFrames = trackingResult.targetLostFrames,
            detections = inference.detections,
            classSummaries = inference.classSummaries,
            maskBitmap = inference.maskBitmap,
            modelInputSize = inference.inputSize,
            letterboxScale = inference.letterboxScale,
            letterboxPadX = inference.letterboxPadX,
            letterboxPadY = inference.letterboxPadY
        )
    }

    /**
     * Locale.US fixes the decimal point; for example, a confidence of 0.8 prints as 0.80 whatever
     * the device locale.
     */
    private fun statusLine(snapshot: PerceptionSnapshot): String {
        val route = snapshot.classSummaries[WideAiClass.ROUTE_WIRE_TO_TARGET] ?: WideAiClassSummary()
        val target = snapshot.classSummaries[WideAiClass.TARGET_POLE] ?: WideAiClassSummary()
        return "AI WIDE %s | route %.2f | target %.2f | %d ms | %s".format(
            Locale.US,
            snapshot.trackingState.name,
            route.bestConfidence,
            target.bestConfidence,
            snapshot.processingTimeMs,
            snapshot.trackingMessage
        )
    }

    /** Tuvākā kaimiņa mērogošana no RGBA uz 640×640 RGB ar letterbox aizpildījumu. */
    private fun prepareRgbaFrame(
        source: ByteArray,
        offset: Int,
        byteCount: Int,
        sourceWidth: Int,
        sourceHeight: Int
    ): WideAiPreparedFrame {
        // A negative offset is clamped to zero and the end is clamped to the array, so a length
        // that overstates the array cannot pass the check below.
        val safeOffset = offset.coerceAtLeast(0)
        val dataEnd = (safeOffset.toLong() + byteCount.coerceAtLeast(0).toLong())
            .coerceAtMost(source.size.toLong())
        // Computed in Long so width × height × 4 cannot overflow; for example, 1920 × 1080 needs
        // 8,294,400 bytes.
        val requiredBytes = sourceWidth.toLong() * sourceHeight.toLong() * 4L
        val availableBytes = dataEnd - safeOffset.toLong()
        require(availableBytes >= requiredBytes) {
            "RGBA buffer $availableBytes < required $requiredBytes"
        }

        // The smaller ratio keeps the whole frame visible. With input size 640 and a 1920×1080
        // frame, scale is 1/3, the drawn size is 640×360, padX is 0 and padY is 140, so the image
        // sits centred vertically.
        val scale = minOf(
            MODEL_INPUT_SIZE.toFloat() / sourceWidth.toFloat(),
            MODEL_INPUT_SIZE.toFloat() / sourceHeight.toFloat()
        )
        val drawnWidth = (sourceWidth * scale).roundToInt().coerceIn(1, MODEL_INPUT_SIZE)
        val drawnHeight = (sourceHeight * scale).roundToInt().coerceIn(1, MODEL_INPUT_SIZE)
        val padX = (MODEL_INPUT_SIZE - drawnWidth) / 2
        val padY = (MODEL_INPUT_SIZE - drawnHeight) / 2

        // The whole buffer is refilled with LETTERBOX_VALUE on every call, so the pad bands never
        // keep pixels from an earlier frame with another aspect ratio.
        java.util.Arrays.fill(rgbBuffer, LETTERBOX_VALUE.toByte())
        for (y in 0 until drawnHeight) {
            // Each output pixel samples the source pixel nearest its centre. With scale 1/3,
            // output x 0 reads source x 1 and output x 639 reads source x 1918, and coerceIn keeps
            // the indices inside the frame.
            val sourceY = ((y + 0.5f) / scale - 0.5f).roundToInt().coerceIn(0, sourceHeight - 1)
            for (x in 0 until drawnWidth) {
                val sourceX = ((x + 0.5f) / scale - 0.5f).roundToInt().coerceIn(0, sourceWidth - 1)
                val rgbaIndex = safeOffset + (sourceY * sourceWidth + sourceX) * 4
                val outputIndex = ((y + padY) * MODEL_INPUT_SIZE + x + padX) * 3
                // Only R, G and B are copied; the fourth byte of each RGBA pixel is skipped.
                rgbBuffer[outputIndex] = source[rgbaIndex]
                rgbBuffer[outputIndex + 1] = source[rgbaIndex + 1]
                rgbBuffer[outputIndex + 2] = source[rgbaIndex + 2]
            }
        }

        // The returned frame refers to rgbBuffer itself, so its contents change when the next
        // frame is prepared.
        return WideAiPreparedFrame(
            timestampMs = System.currentTimeMillis(),
            sourceWidth = sourceWidth,
            sourceHeight = sourceHeight,
            inputSize = MODEL_INPUT_SIZE,
            letterboxScale = scale,
            letterboxPadX = padX.toFloat(),
            letterboxPadY = padY.toFloat(),
            rgb = rgbBuffer
        )
    }

    /** 320×320 luma kadrs legacy analīzei, veidots no sagatavotā RGB ievada. */
    private fun buildLegacyAnalysisFrame(frame: WideAiPreparedFrame): PerceptionAnalysisFrame {
        val luma = ByteArray(LEGACY_ANALYSIS_SIZE * LEGACY_ANALYSIS_SIZE)
        for (y in 0 until LEGACY_ANALYSIS_SIZE) {
            // Nearest-neighbour downsample from the model input, including the pad bands. With an
            // input of 640, each legacy pixel takes every second row and column (sourceY = 2y).
            val sourceY = frame.inputSize * y / LEGACY_ANALYSIS_SIZE
            for (x in 0 until LEGACY_ANALYSIS_SIZE) {
                val sourceX = frame.inputSize * x / LEGACY_ANALYSIS_SIZE
                val index = (sourceY * frame.inputSize + sourceX) * 3
                val red = frame.rgb[index].toInt() and 0xff
                val green = frame.rgb[index + 1].toInt() and 0xff
                val blue = frame.rgb[index + 2].toInt() and 0xff
                // The weights 77, 150 and 29 add up to 256, so the shift by 8 divides by 256 and
                // keeps the result in 0..255. Pure red 255 gives 76, and white gives 255.
                luma[y * LEGACY_ANALYSIS_SIZE + x] = ((red * 77 + green * 150 + blue * 29) ushr 8).toByte()
            }
        }
        return PerceptionAnalysisFrame(
            timestampMs = frame.timestampMs,
            width = LEGACY_ANALYSIS_SIZE,
            height = LEGACY_ANALYSIS_SIZE,
            luma = luma
        )
    }

    /**
     * Each status is written to the runtime log, or to the pending buffer, and also delivered to
     * onStatus on the main thread.
     */
    private fun postStatus(message: String) {
        recordRuntimeMessage("INFO", "STATUS", message)
        mainHandler.post { onStatus(message) }
    }

    /**
     * With a session recorder, the error goes to its error log with the current pole and
     * inspection point, and any throw there is swallowed. Without one, it falls back to a buffered
     * runtime message. Either way the message is posted to onStatus.
     */
    private fun recordAiError(event: String, error: Throwable, message: String) {
        recorder?.let { audit ->
            runCatching {
                audit.recordError(
                    event = event,
                    message = message,
                    activePoleId = activePoleIdProvider(),
                    inspectionPoint = activeInspectionPointProvider(),
                    throwable = error
                )
            }
        } ?: recordRuntimeMessage("ERROR", event, message)
        mainHandler.post { onStatus(message) }
    }

    private fun recordRuntimeMessage(level: String, event: String, message: String) {
        // The return leaves the whole function once a recorder exists, so buffering happens only
        // while recorder is null.
        recorder?.let {
            runCatching { it.recordRuntime(level, event, message) }
            return
        }
        synchronized(pendingRuntimeLock) {
            // At MAX_PENDING_RUNTIME_EVENTS entries the oldest is dropped, so the 201st buffered
            // message evicts the first.
            if (pendingRuntimeEvents.size >= MAX_PENDING_RUNTIME_EVENTS) {
                pendingRuntimeEvents.removeAt(0)
            }
            pendingRuntimeEvents += Triple(level, event, message)
        }
    }

    private fun flushPendingRuntimeEvents(target: WideAiSessionRecorder) {
        // The list is copied and cleared under the lock, then written outside it, so recorder
        // calls never hold pendingRuntimeLock. A failed write skips only that entry.
        val events = synchronized(pendingRuntimeLock) {
            pendingRuntimeEvents.toList().also { pendingRuntimeEvents.clear() }
        }
        events.forEach { (level, event, message) ->
            runCatching { target.recordRuntime(level, event, message) }
        }
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 250L // 4 FPS shadow režīms.
        private const val LEGACY_ANALYSIS_SIZE = 320
        private const val MAX_PENDING_RUNTIME_EVENTS = 200
        private const val EXPORT_TIMEOUT_SECONDS = 180L
        private const val LETTERBOX_VALUE = 114
    }
}
