/*
 * Turns a running sequence of perception results into a sampled on-disk record: for each accepted
 * frame it writes a source JPG, an optional mask PNG and an overlay JPG, then appends one CSV row
 * that points to them by session-relative path. Callers must call start first, then record for
 * each analysed frame, and finally stop. Every public method is synchronized on the instance, so
 * the counters, directory fields and index writer are shared safely between calls. Throttling
 * state lives in lastSavedWallTimeMs and lastSavedTrackingState, and the counters feed both the
 * JSON summary and status().
 */
package lv.sybevex.poleinspection.perception

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * WIDE AI analīzes kadru pierakstītājs video ieraksta laikā.
 *
 * - ne biežāk kā reizi [SAMPLE_INTERVAL_MS] (vai stāvokļa maiņas gadījumā ne biežāk kā reizi
 *   [EVENT_MIN_INTERVAL_MS]) saglabā modeļa ievades kadru (source JPG), modeļa masku (PNG)
 *   un pārklājumu ar detekcijām (overlay JPG);
 * - katru saglabāto kadru kopu ieraksta `mask_index.csv` indeksā;
 * - `mask_summary.json` kopsavilkumu atjauno sākumā, periodiski, kļūdu gadījumā un [stop] brīdī.
 */
class AiVideoMaskRecorder {

    companion object {
        private const val MASKS_DIRECTORY_NAME = "video_masks"
        private const val SOURCE_DIRECTORY_NAME = "source"
        private const val MASK_DIRECTORY_NAME = "mask"
        private const val SOURCE_JPEG_QUALITY = 82
        private const val OVERLAY_DIRECTORY_NAME = "overlay"
        private const val OVERLAY_JPEG_QUALITY = 86
        private const val MASK_OVERLAY_ALPHA = 150
        private const val MASK_INDEX_FILENAME = "mask_index.csv"
        private const val MASK_SUMMARY_FILENAME = "mask_summary.json"
        /**
         * At one set per second, the 1800-set cap is reached after roughly 30 minutes; frequent
         * state changes reach it sooner.
         */
        private const val SAMPLE_INTERVAL_MS = 1_000L
        private const val EVENT_MIN_INTERVAL_MS = 350L
        private const val MAX_FRAME_SETS = 1800
        private const val SUMMARY_INTERVAL_FRAMES = 20

        /**
         * Column order here must match the order of values in both the normal row and the error
         * row built in record.
         */
        private const val INDEX_HEADER =
            "timestamp_iso,timestamp_ms,video_elapsed_ms,session_id,frame_sequence," +
                "tracking_state,inference_ms,object_id,inspection_point,camera_source," +
                "zoom_ratio,source_width,source_height,detections_count," +
                "target_confidence,wire_confidence,source_file,mask_file,overlay_file," +
                "tracking_message"

        /**
         * SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
         * sharing one.
         */
        private val ISO_TIMESTAMP = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        }
    }

    private var active: Boolean = false
    private var sessionId: String? = null

    private var sessionDirectory: File? = null
    private var sourceDirectory: File? = null
    private var maskDirectory: File? = null
    private var overlayDirectory: File? = null
    private var indexWriter: BufferedWriter? = null
    private var indexFile: File? = null
    private var summaryFile: File? = null

    /**
     * Only the wall-clock start is used to compute video_elapsed_ms; the elapsed-realtime value is
     * copied into the summary and nowhere else.
     */
    private var captureStartWallTimeMs: Long = 0L
    private var captureStartElapsedRealtimeMs: Long = 0L
    private var appVersion: String = "unknown"
    private var modelLabel: String = "unknown"

    /**
     * framesObserved counts every record call while active; the other counters count only files or
     * sets actually written.
     */
    private var framesObserved: Long = 0L
    private var frameSetsSaved: Int = 0
    private var sourceFramesSaved: Int = 0
    private var masksSaved: Int = 0
    private var overlaysSaved: Int = 0
    private var skippedByLimit: Long = 0L
    /**
     * Zero means nothing has been saved yet, so the first frame with a real epoch timestamp always
     * passes the interval check.
     */
    private var lastSavedWallTimeMs: Long = 0L
    private var lastSavedTrackingState: WideAiTrackingState? = null
    private var lastError: String? = null

    /**
     * Closes any previous session, creates the directory tree, resets all counters, truncates the
     * index to just its header and writes a START summary; it returns the video_masks root.
     */
    @Synchronized
    fun start(
        sessionId: String,
        sessionDirectory: File,
        captureStartWallTimeMs: Long,
        captureStartElapsedRealtimeMs: Long,
        appVersion: String,
        modelLabel: String
    ): File {
        // Iepriekšējā sesija tiek noslēgta pirms jaunas sākšanas.
        stop("NEW_VIDEO_CAPTURE")
        // mkdirs returns false when the folder already exists, so the isDirectory check lets an
        // existing session folder be reused.
        check(sessionDirectory.mkdirs() || sessionDirectory.isDirectory) {
            "Nevar izveidot AI video sesijas mapi: ${sessionDirectory.absolutePath}"
        }

        val maskRoot = File(sessionDirectory, MASKS_DIRECTORY_NAME)
        val sourceDir = File(maskRoot, SOURCE_DIRECTORY_NAME)
        val maskDir = File(maskRoot, MASK_DIRECTORY_NAME)
        val overlayDir = File(maskRoot, OVERLAY_DIRECTORY_NAME)
        listOf(sourceDir, maskDir, overlayDir).forEach {
            check(it.mkdirs() || it.isDirectory) {
                "Nevar izveidot AI video masku mapi: ${it.absolutePath}"
            }
        }

        // Fields are set only after every folder exists, so a failed check leaves the recorder
        // inactive, because stop already cleared active.
        active = true
        this.sessionId = sessionId
        this.sessionDirectory = sessionDirectory
        this.sourceDirectory = sourceDir
        this.maskDirectory = maskDir
        this.overlayDirectory = overlayDir
        this.captureStartWallTimeMs = captureStartWallTimeMs
        this.captureStartElapsedRealtimeMs = captureStartElapsedRealtimeMs
        this.appVersion = appVersion.ifBlank { "unknown" }
        this.modelLabel = modelLabel.ifBlank { "unknown" }
        this.framesObserved = 0L
        this.frameSetsSaved = 0
        this.sourceFramesSaved = 0
        this.masksSaved = 0
        this.overlaysSaved = 0
        this.skippedByLimit = 0L
        this.lastSavedWallTimeMs = 0L
        this.lastSavedTrackingState = null
        this.lastError = null

        val index = File(sessionDirectory, MASK_INDEX_FILENAME).also { indexFile = it }
        summaryFile = File(sessionDirectory, MASK_SUMMARY_FILENAME)
        // Append mode is off, so any earlier mask_index.csv in this folder is replaced. The header
        // is flushed at once so the file is readable even if no frames follow.
        indexWriter = BufferedWriter(
            OutputStreamWriter(FileOutputStream(index, false), Charsets.UTF_8)
        ).also { writer ->
            writer.write(INDEX_HEADER)
            writer.newLine()
            writer.flush()
        }

        // Unlike the other summary writes, this one is not wrapped in runCatching, so a failure
        // here propagates to the caller of start.
        writeSummary("START")
        return maskRoot
    }

    @Synchronized
    fun record(
        snapshot: PerceptionSnapshot,
        frame: WideAiPreparedFrame,
        activePoleId: String?,
        inspectionPoint: String?,
        cameraSource: String?,
        cameraZoomRatio: Double?
    ) {
        if (!active) return

        framesObserved += 1L

        // Stāvokļa maiņas tiek pierakstītas ātrāk, bet ne biežāk kā reizi [EVENT_MIN_INTERVAL_MS].
        val stateChanged = snapshot.trackingState != lastSavedTrackingState
        // Example: with a last save at 10_000 ms, a frame at 10_400 ms is kept only if its
        // tracking state differs (400 ≥ 350), while an unchanged state waits until 11_000 ms.
        val sampledByInterval = snapshot.timestampMs - lastSavedWallTimeMs >= SAMPLE_INTERVAL_MS
        val eventSampled = stateChanged &&
            snapshot.timestampMs - lastSavedWallTimeMs >= EVENT_MIN_INTERVAL_MS
        if (!sampledByInterval && !eventSampled) return

        // Past the cap, nothing is written to disk and the CSV gets no row; only the skip counter
        // grows.
        if (frameSetsSaved >= MAX_FRAME_SETS) {
            skippedByLimit += 1L
            // The sampling clock moves on as if the frame had been saved, so only sampled frames
            // are counted.
            lastSavedWallTimeMs = snapshot.timestampMs
            lastSavedTrackingState = snapshot.trackingState
            // The LIMIT_REACHED summary is written once, on the first skipped frame, not on every
            // later one.
            if (skippedByLimit == 1L) {
                lastError = "Sasniegts AI video masku limits $MAX_FRAME_SETS; video un CSV turpinās"
                runCatching { writeSummary("LIMIT_REACHED") }
            }
            return
        }

        // A snapshot stamped before capture start is clamped to 0 instead of producing a negative
        // offset and file name.
        val videoElapsedMs = (snapshot.timestampMs - captureStartWallTimeMs).coerceAtLeast(0L)
        val baseName = buildBaseName(videoElapsedMs, snapshot.frameSequence, snapshot.trackingState)
        val sourceFile = File(sourceDirectory, "$baseName.jpg")
        // Without a mask bitmap no PNG path is created, and the mask_file column is left empty.
        val maskFile = snapshot.maskBitmap?.let { File(maskDirectory, "$baseName.png") }
        val overlayFile = File(overlayDirectory, "$baseName.jpg")

        var sourceBitmap: Bitmap? = null
        try {
            // Conversion happens inside the try block so the finally clause can recycle the bitmap
            // even when a compress or check fails.
            sourceBitmap = frameToBitmap(frame)
            FileOutputStream(sourceFile).use { output ->
                check(sourceBitmap.compress(Bitmap.CompressFormat.JPEG, SOURCE_JPEG_QUALITY, output)) {
                    "Neizdevās saglabāt source JPG"
                }
            }
            // Each counter is bumped right after its own file, so after a mid-set failure
            // sourceFramesSaved can be ahead of masksSaved, overlaysSaved and frameSetsSaved.
            sourceFramesSaved += 1

            if (maskFile != null) {
                FileOutputStream(maskFile).use { output ->
                    check(snapshot.maskBitmap?.compress(Bitmap.CompressFormat.PNG, 100, output) == true) {
                        "Neizdevās saglabāt maskas PNG"
                    }
                }
                masksSaved += 1
            }

            drawOverlay(
                sourceBitmap = sourceBitmap,
                maskBitmap = snapshot.maskBitmap,
                snapshot = snapshot,
                outputFile = overlayFile
            )
            overlaysSaved += 1
            frameSetsSaved += 1

            // When indexWriter is null the files are still written and counted, but no row is
            // added.
            indexWriter?.let { writer ->
                val line = listOf(
                    iso(snapshot.timestampMs),
                    snapshot.timestampMs,
                    videoElapsedMs,
                    csv(sessionId.orEmpty()),
                    snapshot.frameSequence,
                    csv(snapshot.trackingState.name),
                    snapshot.processingTimeMs,
                    csv(activePoleId.orEmpty()),
                    csv(inspectionPoint.orEmpty()),
                    csv(cameraSource.orEmpty()),
                    cameraZoomRatio?.let { formatDouble(it) }.orEmpty(),
                    snapshot.sourceWidth,
                    snapshot.sourceHeight,
                    snapshot.detections.size,
                    formatFloat(snapshot.poleCenterConfidence),
                    formatFloat(snapshot.wireConfidence),
                    csv(relativePath(sourceFile)),
                    csv(maskFile?.let(::relativePath).orEmpty()),
                    csv(relativePath(overlayFile)),
                    csv(snapshot.trackingMessage)
                ).joinToString(",")
                writer.write(line)
                writer.newLine()
                // Rows are buffered and flushed every fifth set, so a crash can lose up to four
                // rows whose files are already on disk.
                if (frameSetsSaved % 5 == 0) writer.flush()
            }

            // The sampling clock moves only after a complete set; a failed save leaves it
            // unchanged, so the next frame is tried again.
            lastSavedWallTimeMs = snapshot.timestampMs
            lastSavedTrackingState = snapshot.trackingState

            // frameSetsSaved grows only on success, so a summary is written after sets 20, 40, 60
            // and so on.
            if (frameSetsSaved % SUMMARY_INTERVAL_FRAMES == 0) {
                runCatching { writeSummary("PERIODIC") }
            }
        } catch (throwable: Throwable) {
            // The message is built once and reused in both the error row and the summary.
            lastError = "${throwable.javaClass.simpleName}: ${throwable.message ?: "nezināma kļūda"}"
            // Saglabāšanas kļūda tiek atzīmēta indeksā, un ierakstīšana turpinās ar nākamajiem kadriem.
            try {
                // The error row keeps the frame metadata but leaves the three file columns empty
                // and puts the reason in the tracking_message column. It is flushed immediately,
                // unlike normal rows.
                indexWriter?.let { writer ->
                    val errorLine = listOf(
                        iso(snapshot.timestampMs),
                        snapshot.timestampMs,
                        videoElapsedMs,
                        csv(sessionId.orEmpty()),
                        snapshot.frameSequence,
                        csv(snapshot.trackingState.name),
                        snapshot.processingTimeMs,
                        csv(activePoleId.orEmpty()),
                        csv(inspectionPoint.orEmpty()),
                        csv(cameraSource.orEmpty()),
                        cameraZoomRatio?.let(::formatDouble).orEmpty(),
                        snapshot.sourceWidth,
                        snapshot.sourceHeight,
                        snapshot.detections.size,
                        formatFloat(snapshot.poleCenterConfidence),
                        formatFloat(snapshot.wireConfidence),
                        csv(""),
                        csv(""),
                        csv(""),
                        csv("SAVE_ERROR: ${lastError.orEmpty()}")
                    ).joinToString(",")
                    writer.write(errorLine)
                    writer.newLine()
                    writer.flush()
                }
            } catch (_: Throwable) {
                // Kļūda joprojām tiek saglabāta summary failā.
            }
            runCatching { writeSummary("ERROR") }
        } finally {
            // Only the temporary source bitmap is recycled; snapshot.maskBitmap belongs to the
            // snapshot and is left alone.
            sourceBitmap?.recycle()
        }
    }

    /**
     * Safe to call repeatedly: the final summary is written only on the active-to-inactive
     * transition, while the writer is flushed, closed and cleared on every call.
     */
    @Synchronized
    fun stop(reason: String): AiVideoMaskCaptureStatus {
        if (active) {
            active = false
            runCatching { writeSummary(reason) }
        }
        runCatching { indexWriter?.flush() }
        runCatching { indexWriter?.close() }
        indexWriter = null
        return status()
    }

    /**
     * Returns a snapshot of the counters taken under the same lock that record uses, so the values
     * are consistent with one another.
     */
    @Synchronized
    fun status(): AiVideoMaskCaptureStatus = AiVideoMaskCaptureStatus(
        active,
        sessionId,
        sessionDirectory?.absolutePath,
        framesObserved,
        frameSetsSaved,
        masksSaved,
        overlaysSaved,
        sourceFramesSaved,
        skippedByLimit,
        lastError
    )

    // Pārvērš modeļa ievades RGB baitus (3 baiti uz pikseli) kvadrātiskā bitkartē.
    private fun frameToBitmap(frame: WideAiPreparedFrame): Bitmap {
        // frame.rgb must hold at least inputSize × inputSize × 3 bytes in row-major RGB order; a
        // shorter array throws IndexOutOfBounds.
        val pixelCount = frame.inputSize * frame.inputSize
        val pixels = IntArray(pixelCount)
        for (index in 0 until pixelCount) {
            val offset = index * 3
            // Kotlin bytes are signed, so masking with 0xff maps, for example, byte -1 to channel
            // value 255.
            pixels[index] = Color.rgb(
                frame.rgb[offset].toInt() and 0xff,
                frame.rgb[offset + 1].toInt() and 0xff,
                frame.rgb[offset + 2].toInt() and 0xff
            )
        }
        return Bitmap.createBitmap(pixels, frame.inputSize, frame.inputSize, Bitmap.Config.ARGB_8888)
    }

    /**
     * Draws onto a copy so the source bitmap stays unchanged. The copy is recycled on every path,
     * including failures.
     */
    private fun drawOverlay(
        sourceBitmap: Bitmap,
        maskBitmap: Bitmap?,
        snapshot: PerceptionSnapshot,
        outputFile: File
    ) {
        // copy with mutable set to true is required because a Canvas can only draw into a mutable
        // bitmap.
        val overlay = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        try {
            val canvas = Canvas(overlay)
            // The whole mask is stretched to the overlay size, so a mask at a different resolution
            // still lines up with the frame.
            if (maskBitmap != null && !maskBitmap.isRecycled) {
                val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    alpha = MASK_OVERLAY_ALPHA
                    // Filtering is off, which gives nearest-neighbour scaling, so class colours
                    // are not blended at mask edges. An alpha of 150 out of 255 leaves the frame
                    // partly visible.
                    isFilterBitmap = false
                }
                canvas.drawBitmap(
                    maskBitmap,
                    null,
                    Rect(0, 0, overlay.width, overlay.height),
                    maskPaint
                )
            }

            val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f
            }
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.WHITE
                textSize = 18f
                setShadowLayer(3f, 1f, 1f, Color.BLACK)
            }

            snapshot.detections.forEach { detection ->
                boxPaint.color = classColor(detection.aiClass)
                // Normalized coordinates are clamped to 0..1 before scaling, so a box reaching
                // past the frame is drawn along its edge.
                val box = RectF(
                    detection.leftNormalized.coerceIn(0f, 1f) * overlay.width,
                    detection.topNormalized.coerceIn(0f, 1f) * overlay.height,
                    detection.rightNormalized.coerceIn(0f, 1f) * overlay.width,
                    detection.bottomNormalized.coerceIn(0f, 1f) * overlay.height
                )
                canvas.drawRect(box, boxPaint)
                // The baseline is kept at 20 px or lower so the 18 px label stays inside the image
                // when a box touches the top edge.
                canvas.drawText(
                    "${detection.aiClass.label} ${formatFloat(detection.confidence)}",
                    box.left.coerceAtLeast(2f),
                    (box.top - 4f).coerceAtLeast(20f),
                    textPaint
                )
            }

            FileOutputStream(outputFile).use { output ->
                check(overlay.compress(Bitmap.CompressFormat.JPEG, OVERLAY_JPEG_QUALITY, output)) {
                    "Neizdevās saglabāt overlay JPG"
                }
            }
        } finally {
            overlay.recycle()
        }
    }

    /**
     * Returns quietly before start has ever set summaryFile. Otherwise it throws on I/O failure,
     * which is why most callers wrap it in runCatching.
     */
    private fun writeSummary(reason: String) {
        val target = summaryFile ?: return
        val root = JSONObject()
            .put("format", "SYBEVEX_AI_VIDEO_MASKS_V1")
            .put("updated_at", iso(System.currentTimeMillis()))
            .put("reason", reason)
            .put("active", active)
            .put("session_id", sessionId)
            .put("session_directory", sessionDirectory?.absolutePath)
            .put("capture_start_wall_time_ms", captureStartWallTimeMs)
            .put("capture_start_elapsed_realtime_ms", captureStartElapsedRealtimeMs)
            .put("app_version", appVersion)
            .put("model", modelLabel)
            .put("sample_interval_ms", SAMPLE_INTERVAL_MS)
            .put("max_frame_sets", MAX_FRAME_SETS)
            .put("frames_observed", framesObserved)
            .put("frame_sets_saved", frameSetsSaved)
            .put("source_frames_saved", sourceFramesSaved)
            .put("masks_saved", masksSaved)
            .put("overlays_saved", overlaysSaved)
            .put("skipped_by_limit", skippedByLimit)
            .put("last_error", lastError)

        // Writing to a hidden temporary file and then renaming means readers see either the old
        // summary or the complete new one, never a half-written file.
        val replacement = File(target.parentFile, ".${target.name}.tmp")
        replacement.writeText(root.toString(2), Charsets.UTF_8)
        // The old file is deleted first because File.renameTo may fail when the target exists. On
        // failure the temporary file is removed, so no stray copy is left behind.
        if (target.exists() && !target.delete()) {
            replacement.delete()
            error("Nevar atjaunot ${target.absolutePath}")
        }
        if (!replacement.renameTo(target)) {
            replacement.delete()
            error("Nevar pabeigt ${target.absolutePath}")
        }
    }

    /**
     * Example: a source frame becomes "video_masks/source/<name>.jpg", using forward slashes on
     * every platform.
     */
    private fun relativePath(file: File): String {
        val root = sessionDirectory ?: return file.name
        return file.relativeTo(root).invariantSeparatorsPath
    }

    private fun buildBaseName(
        videoElapsedMs: Long,
        frameSequence: Long,
        state: WideAiTrackingState
    ): String {
        // Zero-padding keeps names sorted by time: 12_345 ms and frame 67 give
        // "t000012345_f0000067_" followed by the lowercase state name. Values longer than the pad
        // width are not truncated.
        val elapsed = videoElapsedMs.toString().padStart(9, '0')
        val sequence = frameSequence.toString().padStart(7, '0')
        return "t${elapsed}_f${sequence}_${state.name.lowercase(Locale.US)}"
    }

    /**
     * Every text field is quoted, with inner quotes doubled and line breaks turned into spaces, so
     * each frame stays on one CSV line: a"b plus a newline becomes "a""b ".
     */
    private fun csv(value: String): String {
        val escaped = value.replace("\"", "\"\"")
            .replace("\n", " ")
            .replace("\r", " ")
        return "\"$escaped\""
    }

    /**
     * Locale.US forces a dot as the decimal separator, so the numbers do not clash with the comma
     * delimiter.
     */
    private fun formatFloat(value: Float): String = String.format(Locale.US, "%.5f", value)

    private fun formatDouble(value: Double): String = String.format(Locale.US, "%.3f", value)

    /**
     * The pattern's Z part appends the device's numeric UTC offset, so timestamps are local time
     * with an explicit offset.
     */
    private fun iso(timestampMs: Long): String = ISO_TIMESTAMP.get()!!.format(Date(timestampMs))

    /**
     * The when has no else branch, so adding a WideAiClass value will not compile until it is
     * given a colour here.
     */
    private fun classColor(cls: WideAiClass): Int = when (cls) {
        WideAiClass.TARGET_POLE -> Color.GREEN
        WideAiClass.OTHER_POLE -> Color.YELLOW
        WideAiClass.ROUTE_WIRE_TO_TARGET -> Color.CYAN
        WideAiClass.ROUTE_WIRE_AFTER_TARGET -> Color.BLUE
        WideAiClass.OTHER_WIRE -> Color.MAGENTA
    }
}
