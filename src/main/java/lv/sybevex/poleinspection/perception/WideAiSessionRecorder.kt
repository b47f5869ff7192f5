/*
 * Records a shadow perception run into an AI_TEST folder inside a mission folder: one CSV row per
 * frame or error, a runtime log, an error log, a JSON summary and occasional annotated JPEG
 * frames. start creates the folders, opens append writers and begins a session; record,
 * recordRuntime and recordError then write through those writers, and the two log methods fall
 * back to direct file appends when no writer is open. attachExisting reopens a folder without a
 * session and restores the totals from the summary. The summary holds every session found in the
 * folder and is rewritten on start, every 25 frames, each error, stop and export. finishAndExport
 * ends the session, closes the writers and zips the mission folder, and every public method
 * synchronizes on the recorder, so they share one lock over its state.
 */
package lv.sybevex.poleinspection.perception

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * WIDE AI field-test recorder.
 *
 * The recorder stores timestamps, model outputs, tracking state and log
 * messages produced by the shadow perception layer. It sends no commands
 * to the aircraft.
 */
class WideAiSessionRecorder(context: Context) : AutoCloseable {
    /**
     * Only read for the package name written into the test info file.
     */
    private val appContext = context.applicationContext

    /**
     * These paths are null until start or attachExisting succeeds; finishAndExport throws while
     * missionFolder or aiDirectory is null.
     */
    private var missionFolder: File? = null
    private var aiDirectory: File? = null
    private var eventsFile: File? = null
    private var runtimeFile: File? = null
    private var errorsFile: File? = null
    private var summaryFile: File? = null

    /**
     * Null after attachExisting, which makes writeSummary store only earlier sessions and makes
     * log lines carry an empty session field.
     */
    private var sessionId: String? = null
    private var sessionActive: Boolean = false
    private var sessionStartedAtMs: Long = 0L
    /**
     * Stays null while the session runs, so the summary writes stopped_at as absent until
     * stopSession or finishAndExport sets it.
     */
    private var sessionStoppedAtMs: Long? = null
    private var appVersion: String = "unknown"

    /**
     * Open only between start and closeWriters; while null, runtime and error text goes through
     * appendTextSafely and error rows are not added to the CSV.
     */
    private var eventsWriter: BufferedWriter? = null
    private var runtimeWriter: BufferedWriter? = null
    private var errorsWriter: BufferedWriter? = null

    /**
     * Per-session counters reset by start; attachExisting instead loads them from the folder-wide
     * totals in the summary.
     */
    private var recordedFrames: Long = 0L
    private var recordedDetections: Long = 0L
    private var recordedErrors: Long = 0L
    private var savedEventImages: Int = 0
    private var processingTimeTotalMs: Long = 0L
    private var processingTimeMaxMs: Long = 0L
    private var lastError: String? = null
    /**
     * Timestamps of the last saved image in the snapshot's own time base; starting at zero lets
     * the first eligible frame pass both interval checks.
     */
    private var lastSavedEventMs: Long = 0L
    private var lastSavedTargetLockedMs: Long = 0L
    private var lastState: WideAiTrackingState = WideAiTrackingState.OFF
    /**
     * Frame count per tracking state name, written as state_counts in this session's summary
     * entry.
     */
    private val stateCounts = LinkedHashMap<String, Long>()
    /**
     * Sessions already in the summary file, with this session's latest entry added after each
     * successful writeSummary.
     */
    private var previousSessions: List<JSONObject> = emptyList()
    private var lastExportPath: String? = null

    @Synchronized
    fun start(
        missionFolder: File,
        appVersion: String,
        initialPoleId: String?,
        initialInspectionPoint: String?
    ): File {
        // Closing old writers first keeps a second start from leaving the previous session's
        // streams open.
        closeWriters()
        // mkdirs returns false when the folder already exists, so only a false result combined
        // with a missing directory is a failure.
        if (!missionFolder.mkdirs() && !missionFolder.isDirectory) {
            throw IllegalStateException("Nevar izveidot misijas mapi: ${missionFolder.absolutePath}")
        }

        val aiDirectory = File(missionFolder, AI_DIRECTORY_NAME)
        if (!aiDirectory.mkdirs() && !aiDirectory.isDirectory) {
            throw IllegalStateException("Nevar izveidot AI_TEST mapi: ${aiDirectory.absolutePath}")
        }
        val detectionsDirectory = File(aiDirectory, DETECTIONS_DIRECTORY_NAME)
        if (!detectionsDirectory.mkdirs() && !detectionsDirectory.isDirectory) {
            throw IllegalStateException("Nevar izveidot AI detections mapi: ${detectionsDirectory.absolutePath}")
        }

        this.missionFolder = missionFolder
        this.aiDirectory = aiDirectory
        this.eventsFile = File(aiDirectory, EVENTS_FILENAME)
        this.runtimeFile = File(aiDirectory, RUNTIME_FILENAME)
        this.errorsFile = File(aiDirectory, ERRORS_FILENAME)
        this.summaryFile = File(aiDirectory, SUMMARY_FILENAME)
        this.appVersion = appVersion.ifBlank { "unknown" }
        // Read before sessionId is replaced, so sessions from earlier starts in the same folder
        // carry over into the new summary.
        previousSessions = loadPreviousSessions(summaryFile)
        sessionId = buildSessionId()
        sessionStartedAtMs = System.currentTimeMillis()
        sessionStoppedAtMs = null
        sessionActive = true

        // Counters are per session; folder-wide totals are rebuilt from the session list each time
        // the summary is written.
        recordedFrames = 0L
        recordedDetections = 0L
        recordedErrors = 0L
        savedEventImages = 0
        processingTimeTotalMs = 0L
        processingTimeMaxMs = 0L
        lastSavedEventMs = 0L
        lastSavedTargetLockedMs = 0L
        lastState = WideAiTrackingState.STARTING
        lastError = null
        stateCounts.clear()

        // Append mode lets several sessions share one CSV; the header goes in only when the file
        // is empty, so it appears once at the top.
        val events = openAppendWriter(eventsFile!!)
        if (eventsFile!!.length() == 0L) {
            events.write(EVENTS_HEADER)
            events.newLine()
            events.flush()
        }
        eventsWriter = events
        runtimeWriter = openAppendWriter(runtimeFile!!)
        errorsWriter = openAppendWriter(errorsFile!!)

        // Must run after sessionId and sessionStartedAtMs are set, because the test info block
        // prints both.
        appendTestInfo(initialPoleId, initialInspectionPoint)
        recordRuntime(
            level = "INFO",
            event = "SESSION_START",
            message = "AI WIDE student shadow tests sākts; mission=${missionFolder.name}"
        )
        // Writes the summary at once so the new session shows up as active even if no frame is
        // ever recorded.
        writeSummarySafely()
        return aiDirectory
    }

    /**
     * Reconnects to an existing AI_TEST folder without starting a new session
     * and restores the totals from the stored summary.
     */
    @Synchronized
    fun attachExisting(missionFolder: File, appVersion: String): Boolean {
        // Leaves the recorder without writers and without a session, so record returns early until
        // start is called.
        closeWriters()
        val aiDirectory = File(missionFolder, AI_DIRECTORY_NAME)
        val eventsFile = File(aiDirectory, EVENTS_FILENAME)
        // An existing events CSV is the sign of a usable folder; without it nothing is changed and
        // false is returned.
        if (!aiDirectory.isDirectory || !eventsFile.isFile) return false

        this.missionFolder = missionFolder
        this.aiDirectory = aiDirectory
        this.eventsFile = eventsFile
        this.runtimeFile = File(aiDirectory, RUNTIME_FILENAME)
        this.errorsFile = File(aiDirectory, ERRORS_FILENAME)
        this.summaryFile = File(aiDirectory, SUMMARY_FILENAME)
        this.appVersion = appVersion.ifBlank { "unknown" }
        previousSessions = loadPreviousSessions(summaryFile)
        sessionActive = false
        sessionId = null

        // A missing or malformed summary gives null, and every total below then falls back to
        // zero.
        val summary = summaryFile
            ?.takeIf { it.isFile }
            ?.runCatching { JSONObject(readText(Charsets.UTF_8)) }
            ?.getOrNull()
        recordedFrames = summary?.optLong("total_frames_recorded", 0L) ?: 0L
        recordedDetections = summary?.optLong("total_detections_recorded", 0L) ?: 0L
        recordedErrors = summary?.optLong("total_errors_recorded", 0L) ?: 0L
        savedEventImages = summary?.optInt("total_saved_event_images", 0) ?: 0
        // optString can give the text "null" for a JSON null, so that value is treated like a
        // blank one.
        lastExportPath = summary?.optString("last_export_path")
            ?.takeIf { it.isNotBlank() && it != "null" }
        return true
    }

    @Synchronized
    fun record(
        snapshot: PerceptionSnapshot,
        frame: WideAiPreparedFrame,
        activePoleId: String?,
        inspectionPoint: String?
    ) {
        // Silently skips frames unless start has opened the writer and the session is still
        // active.
        val writer = eventsWriter ?: return
        if (!sessionActive) return

        // Each detection becomes nine pipe-separated fields, and detections are separated by
        // semicolons; the whole string is then quoted as one CSV cell.
        val detectionDetails = snapshot.detections.joinToString(";") { detection ->
            listOf(
                detection.aiClass.label,
                format(detection.confidence),
                format(detection.leftNormalized),
                format(detection.topNormalized),
                format(detection.rightNormalized),
                format(detection.bottomNormalized),
                format(detection.centerXNormalized),
                format(detection.centerYNormalized),
                format(detection.maskAreaRatio)
            ).joinToString("|")
        }

        // Classes missing from the snapshot are written with the default summary values instead of
        // failing.
        fun summary(aiClass: WideAiClass): WideAiClassSummary {
            return snapshot.classSummaries[aiClass] ?: WideAiClassSummary()
        }

        // The order must match EVENTS_HEADER: 32 values, ending with an empty error cell, which
        // recordError fills for its rows.
        val values = listOf(
            iso(snapshot.timestampMs),
            snapshot.timestampMs,
            csv(sessionId.orEmpty()),
            snapshot.frameSequence,
            csv("wide_live_${snapshot.frameSequence}"),
            csv(activePoleId.orEmpty()),
            csv(inspectionPoint.orEmpty()),
            snapshot.trackingState.name,
            snapshot.targetTrackId ?: "",
            true,
            "READY",
            snapshot.processingTimeMs,
            snapshot.sourceWidth,
            snapshot.sourceHeight,
            summary(WideAiClass.ROUTE_WIRE_TO_TARGET).count,
            format(summary(WideAiClass.ROUTE_WIRE_TO_TARGET).bestConfidence),
            summary(WideAiClass.ROUTE_WIRE_AFTER_TARGET).count,
            format(summary(WideAiClass.ROUTE_WIRE_AFTER_TARGET).bestConfidence),
            summary(WideAiClass.TARGET_POLE).count,
            format(summary(WideAiClass.TARGET_POLE).bestConfidence),
            summary(WideAiClass.OTHER_POLE).count,
            format(summary(WideAiClass.OTHER_POLE).bestConfidence),
            summary(WideAiClass.OTHER_WIRE).count,
            format(summary(WideAiClass.OTHER_WIRE).bestConfidence),
            snapshot.poleCenterXNormalized?.let(::format) ?: "",
            snapshot.poleCenterYNormalized?.let(::format) ?: "",
            snapshot.wireAngleDeg?.let(::format) ?: "",
            snapshot.wireCenterXNormalized?.let(::format) ?: "",
            snapshot.detections.size,
            csv(detectionDetails),
            csv(snapshot.trackingMessage),
            csv("")
        )
        writer.write(values.joinToString(","))
        writer.newLine()

        // Example: with frames 10 and 20 the buffer is flushed, and at frame 25 the summary is
        // rewritten; frame 50 triggers both.
        recordedFrames += 1L
        recordedDetections += snapshot.detections.size
        processingTimeTotalMs += snapshot.processingTimeMs
        processingTimeMaxMs = max(processingTimeMaxMs, snapshot.processingTimeMs)
        // Adds one to the count for this state, starting at one when the state is seen for the
        // first time.
        stateCounts[snapshot.trackingState.name] = stateCounts[snapshot.trackingState.name]?.plus(1L) ?: 1L
        if (recordedFrames % 10L == 0L) writer.flush()
        if (recordedFrames % SUMMARY_WRITE_INTERVAL_FRAMES == 0L) writeSummarySafely()

        // Compared with the state of the previous recorded frame, which start sets to STARTING.
        val stateChanged = snapshot.trackingState != lastState
        val elevatedEvent = snapshot.trackingState in EVENT_STATES
        val eventCooldownOk = snapshot.timestampMs - lastSavedEventMs >= EVENT_IMAGE_COOLDOWN_MS
        val slowTargetCheckpoint = snapshot.trackingState == WideAiTrackingState.TARGET_LOCKED &&
            snapshot.timestampMs - lastSavedTargetLockedMs >= TARGET_LOCKED_IMAGE_INTERVAL_MS
        // && binds tighter than ||, so an image is saved on entry into an event state past the 3 s
        // cooldown, or every 10 s while TARGET_LOCKED, and never after 160 images. Example: a
        // switch to TARGET_LOCKED at 5000 with the last save at 1000 saves one, and the next
        // locked save comes at 15000 or later.
        if ((stateChanged && elevatedEvent && eventCooldownOk || slowTargetCheckpoint) &&
            savedEventImages < MAX_EVENT_IMAGES
        ) {
            saveAnnotatedEventFrame(snapshot, frame, activePoleId, inspectionPoint)
            lastSavedEventMs = snapshot.timestampMs
            if (snapshot.trackingState == WideAiTrackingState.TARGET_LOCKED) {
                lastSavedTargetLockedMs = snapshot.timestampMs
            }
            savedEventImages += 1
        }
        // Updated after the check, so a state that stays the same never counts as a change on
        // later frames.
        lastState = snapshot.trackingState
    }

    /**
     * The line has five fields separated by " | ": time, upper-case level, session id, event and
     * message, with line breaks in the message replaced by spaces to keep one entry per line.
     */
    @Synchronized
    fun recordRuntime(level: String, event: String, message: String) {
        val line = buildString {
            append(iso(System.currentTimeMillis()))
            append(" | ")
            append(level.uppercase(Locale.US))
            append(" | ")
            append(sessionId.orEmpty())
            append(" | ")
            append(event)
            append(" | ")
            append(message.replace("\n", " ").replace("\r", " "))
        }
        // Each line is flushed at once when a writer is open; otherwise it is appended straight to
        // the runtime file if one is known, and it is dropped when neither is set.
        runtimeWriter?.apply {
            write(line)
            newLine()
            flush()
        } ?: runtimeFile?.let { appendTextSafely(it, "$line\n") }
    }

    @Synchronized
    fun recordError(
        event: String,
        message: String,
        activePoleId: String? = null,
        inspectionPoint: String? = null,
        throwable: Throwable? = null
    ) {
        // Counted even when no session is active, so errors raised after stopSession or
        // attachExisting still add to the error total.
        recordedErrors += 1L
        // Keeps only the exception class name here; the full stack trace goes only to the error
        // log.
        lastError = buildString {
            append(event)
            append(": ")
            append(message)
            throwable?.let { append(" | ").append(it.javaClass.simpleName) }
        }
        val timestampMs = System.currentTimeMillis()
        val logText = buildString {
            append(iso(timestampMs))
            append(" | ")
            append(sessionId.orEmpty())
            append(" | ")
            append(event)
            append(" | pole=")
            append(activePoleId.orEmpty())
            append(" | point=")
            append(inspectionPoint.orEmpty())
            append(" | ")
            append(message.replace("\n", " ").replace("\r", " "))
            if (throwable != null) {
                append("\n")
                append(throwable.stackTraceToString())
            }
            append("\n")
        }
        // Unlike the runtime log, this entry may span several lines when a stack trace is added.
        errorsWriter?.let {
            it.write(logText)
            it.flush()
        } ?: errorsFile?.let { appendTextSafely(it, logText) }

        // The error row mirrors the 32 header columns: 11 leading values, 17 blanks for the
        // metrics, a detection count of zero, empty detections and message cells, and the text in
        // the error column.
        eventsWriter?.let { writer ->
            val values = listOf(
                iso(timestampMs),
                timestampMs,
                csv(sessionId.orEmpty()),
                "",
                csv("error_$timestampMs"),
                csv(activePoleId.orEmpty()),
                csv(inspectionPoint.orEmpty()),
                "ERROR",
                "",
                false,
                "ERROR"
            ) + List(17) { "" } + listOf(
                0,
                csv(""),
                csv(""),
                csv("$event: $message")
            )
            writer.write(values.joinToString(","))
            writer.newLine()
            writer.flush()
        }
        // Runs after every error, so the summary's error total and last_error follow each error
        // without waiting for the 25-frame interval.
        writeSummarySafely()
    }

    @Synchronized
    fun stopSession(reason: String) {
        // Only an active session gets a stop entry and stop time; the writers are closed either
        // way, so calling this twice is harmless.
        if (sessionActive) {
            recordRuntime("INFO", "SESSION_STOP", reason)
            sessionStoppedAtMs = System.currentTimeMillis()
            sessionActive = false
            writeSummarySafely()
        }
        closeWriters()
    }

    /**
     * A snapshot of the current fields taken under the lock, so the values belong to the same
     * moment.
     */
    @Synchronized
    fun status(): WideAiTestRecorderStatus {
        return WideAiTestRecorderStatus(
            sessionActive,
            sessionId,
            missionFolder?.absolutePath,
            aiDirectory?.absolutePath,
            recordedFrames,
            recordedDetections,
            recordedErrors,
            savedEventImages,
            lastExportPath,
            lastError
        )
    }

    /**
     * Stops the AI session and packs the whole mission folder into one ZIP
     * placed in the mission folder. The archive is first written as a hidden
     * ".part" file next to the mission folder and then renamed.
     */
    @Synchronized
    fun finishAndExport(): WideAiTestExport {
        // Needs start or attachExisting to have run; otherwise it fails before touching any file.
        val mission = missionFolder ?: throw IllegalStateException("AI testam nav piesaistīta misijas mape")
        val ai = aiDirectory ?: throw IllegalStateException("AI_TEST mape nav atrasta")
        if (!ai.isDirectory) throw IllegalStateException("AI_TEST mape nav pieejama: ${ai.absolutePath}")

        if (sessionActive) {
            recordRuntime("INFO", "EXPORT_REQUEST", "Pabeidz AI testu un sagatavo vienotu misijas ZIP")
            sessionStoppedAtMs = System.currentTimeMillis()
            sessionActive = false
            writeSummarySafely()
        } else {
            val runtime = File(ai, RUNTIME_FILENAME)
            appendTextSafely(
                runtime,
                "${iso(System.currentTimeMillis())} | INFO | ${sessionId.orEmpty()} | EXPORT_REQUEST | Sagatavo vienotu misijas ZIP\n"
            )
        }
        // Flushes and closes the CSV and logs so the archive holds everything buffered so far; any
        // later logging goes through direct file appends.
        closeWriters()

        val archiveName = "SYBEVEX_AI_TEST_${filenameTimestamp(System.currentTimeMillis())}.zip"
        val archive = File(mission, archiveName)
        // Kept beside the mission folder, not in it, so the walk over the mission folder cannot
        // pick up the half-written archive.
        val staging = File(mission.parentFile ?: mission, ".${archiveName}.part")
        if (archive.exists()) archive.delete()
        if (staging.exists()) staging.delete()

        // Written into AI_TEST before zipping, so the archive carries its own export details.
        val exportInfo = File(ai, EXPORT_INFO_FILENAME)
        exportInfo.writeText(
            buildString {
                append("SYBEVEX AI field-test export").append('\n')
                append("created_at=${iso(System.currentTimeMillis())}").append('\n')
                append("archive=$archiveName").append('\n')
                append("mission=${mission.absolutePath}").append('\n')
                append("app_version=$appVersion").append('\n')
                append("model=WIDE STUDENT 640").append('\n')
                append("frames=$recordedFrames").append('\n')
                append("detections=$recordedDetections").append('\n')
                append("errors=$recordedErrors").append('\n')
            },
            Charsets.UTF_8
        )
        // This write goes into the archive and records the stop; the write after the rename adds
        // last_export_path, which the archived copy therefore lacks.
        writeSummarySafely()

        createMissionZip(mission, staging, archiveName)
        // Renaming from the parent folder into the mission folder places the finished archive
        // there; a failed rename ends the export with an exception.
        if (!staging.renameTo(archive)) {
            throw IllegalStateException("Nevar pabeigt ZIP pārsaukšanu: ${archive.absolutePath}")
        }
        // Hash and size are read from the renamed file, so they describe exactly what the caller
        // receives.
        val hash = sha256(archive)
        lastExportPath = archive.absolutePath
        writeSummarySafely()
        return WideAiTestExport(archive, archive.length(), hash, mission.absolutePath, recordedFrames, recordedErrors)
    }

    @Synchronized
    override fun close() {
        stopSession("RECORDER_CLOSE")
    }

    private fun appendTestInfo(objectId: String?, inspectionPoint: String?) {
        // Appends a block to test_info.txt on each start, so the file lists every session of the
        // folder one after another.
        val ai = aiDirectory ?: return
        val file = File(ai, TEST_INFO_FILENAME)
        val text = buildString {
            append("============================================================").append('\n')
            append("SYBEVEX WIDE AI shadow field-test session").append('\n')
            append("session_id=${sessionId.orEmpty()}").append('\n')
            append("started_at=${iso(sessionStartedAtMs)}").append('\n')
            append("app_version=$appVersion").append('\n')
            append("package=${appContext.packageName}").append('\n')
            append("model=WIDE STUDENT 640").append('\n')
            append("device_manufacturer=${Build.MANUFACTURER}").append('\n')
            append("device_model=${Build.MODEL}").append('\n')
            append("android_sdk=${Build.VERSION.SDK_INT}").append('\n')
            append("mission_folder=${missionFolder?.absolutePath.orEmpty()}").append('\n')
            append("initial_object_id=${objectId.orEmpty()}").append('\n')
            append("initial_inspection_point=${inspectionPoint.orEmpty()}").append('\n')
            append("safety=SHADOW_ONLY_NO_FLIGHT_CAMERA_GIMBAL_RTK_API_COMMANDS").append('\n')
        }
        appendTextSafely(file, text)
    }

    private fun saveAnnotatedEventFrame(
        snapshot: PerceptionSnapshot,
        preparedFrame: WideAiPreparedFrame,
        objectId: String?,
        inspectionPoint: String?
    ) {
        val ai = aiDirectory ?: return
        // Recreated here in case the detections folder was removed after start.
        val dir = File(ai, DETECTIONS_DIRECTORY_NAME)
        if (!dir.exists()) dir.mkdirs()

        // The prepared frame is a square of inputSize by inputSize pixels, read from rgb as three
        // bytes per pixel in red, green, blue order.
        val total = preparedFrame.inputSize * preparedFrame.inputSize
        val argb = IntArray(total)
        for (index in 0 until total) {
            val base = index * 3
            // Masking with 0xFF turns the signed byte back into 0..255, so a stored -56 becomes
            // 200.
            val r = preparedFrame.rgb[base].toInt() and 0xFF
            val g = preparedFrame.rgb[base + 1].toInt() and 0xFF
            val b = preparedFrame.rgb[base + 2].toInt() and 0xFF
            argb[index] = Color.rgb(r, g, b)
        }
        // A bitmap made from an int array is immutable, and Canvas needs a mutable one.
        val bitmap = Bitmap.createBitmap(argb, preparedFrame.inputSize, preparedFrame.inputSize, Bitmap.Config.ARGB_8888)
            .copy(Bitmap.Config.ARGB_8888, true)
        try {
            val canvas = Canvas(bitmap)
            val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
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
                rectPaint.color = classColor(detection.aiClass)
                // Normalized edges are clamped to 0..1 and scaled to pixels; with an input size of
                // 320, a left edge of 0.25 becomes x 160.
                val rect = RectF(
                    detection.leftNormalized.coerceIn(0f, 1f) * preparedFrame.inputSize,
                    detection.topNormalized.coerceIn(0f, 1f) * preparedFrame.inputSize,
                    detection.rightNormalized.coerceIn(0f, 1f) * preparedFrame.inputSize,
                    detection.bottomNormalized.coerceIn(0f, 1f) * preparedFrame.inputSize
                )
                canvas.drawRect(rect, rectPaint)
                // The label sits 4 px above the box but no higher than y 20, so 18 px text stays
                // inside the image for boxes at the top edge.
                canvas.drawText(
                    "${detection.aiClass.label} ${format(detection.confidence)}",
                    rect.left.coerceAtLeast(2f),
                    (rect.top - 4f).coerceAtLeast(20f),
                    textPaint
                )
            }

            // Example: pole " Pole #12/A " becomes Pole_12_A, giving a name such as
            // <timestamp>_<sequence>_Pole_12_A_<point>_target_locked.jpg.
            val safePoleId = sanitizeFilename(objectId ?: "NO_OBJECT")
            val safePoint = sanitizeFilename(inspectionPoint ?: "NO_POINT")
            val safeState = snapshot.trackingState.name.lowercase(Locale.US)
            val output = File(dir, "${snapshot.timestampMs}_${snapshot.frameSequence}_${safePoleId}_${safePoint}_${safeState}.jpg")
            output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        } catch (throwable: Throwable) {
            recordError(
                event = "SAVE_DETECTION_IMAGE",
                message = throwable.message ?: throwable.javaClass.simpleName,
                activePoleId = objectId,
                inspectionPoint = inspectionPoint,
                throwable = throwable
            )
        } finally {
            // Frees the pixel memory of the drawn copy whether or not the save worked.
            bitmap.recycle()
        }
    }

    /**
     * Summary failures never reach the caller: they only set lastError and add a line to
     * errors.log, and are not counted in the error total.
     */
    private fun writeSummarySafely() {
        try {
            writeSummary()
        } catch (throwable: Throwable) {
            lastError = "SUMMARY: ${throwable.message ?: throwable.javaClass.simpleName}"
            errorsFile?.let {
                appendTextSafely(it, "${iso(System.currentTimeMillis())} | SUMMARY | ${throwable.javaClass.simpleName}: ${throwable.message ?: "nezināma kļūda"}\n")
            }
        }
    }

    private fun writeSummary() {
        val file = summaryFile ?: return
        // Any stored entry with the current id is dropped and replaced by a fresh one, so rewrites
        // update this session instead of adding duplicates.
        val currentId = sessionId
        val sessionList = previousSessions
            .filterNot { currentId != null && it.optString("session_id") == currentId }
            .map { JSONObject(it.toString()) }
            .toMutableList()
        if (currentId != null) sessionList += currentSessionJson()

        val sessionsJson = JSONArray()
        sessionList.forEach { sessionsJson.put(it) }
        var totalFrames = 0L
        var totalDetections = 0L
        var totalErrors = 0L
        var totalImages = 0
        // Totals are sums over all sessions in the folder; example: an earlier session with 100
        // frames plus a current one with 40 gives total_frames_recorded 140.
        sessionList.forEach { session ->
            totalFrames += session.optLong("frames_recorded", 0L)
            totalDetections += session.optLong("detections_recorded", 0L)
            totalErrors += session.optLong("errors_recorded", 0L)
            totalImages += session.optInt("saved_event_images", 0)
        }

        val json = JSONObject()
            .put("format", "SYBEVEX_AI_TEST_V1")
            .put("updated_at", iso(System.currentTimeMillis()))
            .put("mission_folder", missionFolder?.absolutePath)
            .put("ai_folder", aiDirectory?.absolutePath)
            .put("app_version", appVersion)
            .put("model", "WIDE STUDENT 640")
            .put("total_sessions", sessionList.size)
            .put("total_frames_recorded", totalFrames)
            .put("total_detections_recorded", totalDetections)
            .put("total_errors_recorded", totalErrors)
            .put("total_saved_event_images", totalImages)
            .put("last_export_path", lastExportPath)
            .put("last_error", lastError)
            .put("sessions", sessionsJson)

        // Write to a temporary file first, then replace the summary with it.
        val temporary = File(file.parentFile, ".${file.name}.tmp")
        temporary.writeText(json.toString(2), Charsets.UTF_8)
        // The old summary is deleted before the rename so the rename has no existing file in its
        // way; either failure removes the temporary file and throws.
        if (file.exists() && !file.delete()) {
            temporary.delete()
            throw IllegalStateException("Nevar atjaunot ${file.absolutePath}")
        }
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IllegalStateException("Nevar pabeigt ${file.absolutePath}")
        }
        // Only reached after a successful rename, so previousSessions matches what is on disk.
        previousSessions = sessionList
    }

    private fun currentSessionJson(): JSONObject {
        val counts = JSONObject()
        stateCounts.forEach { (key, value) -> counts.put(key, value) }
        // Mean processing time per recorded frame: 900 ms over 30 frames gives 30.0, and zero
        // frames give 0.0 instead of dividing by zero.
        val averageMs = if (recordedFrames > 0L) processingTimeTotalMs.toDouble() / recordedFrames else 0.0
        return JSONObject()
            .put("session_id", sessionId)
            .put("started_at", iso(sessionStartedAtMs))
            .put("stopped_at", sessionStoppedAtMs?.let(::iso))
            .put("active", sessionActive)
            .put("frames_recorded", recordedFrames)
            .put("detections_recorded", recordedDetections)
            .put("errors_recorded", recordedErrors)
            .put("saved_event_images", savedEventImages)
            .put("average_inference_ms", averageMs)
            .put("max_inference_ms", processingTimeMaxMs)
            .put("state_counts", counts)
    }

    /**
     * Missing, unreadable or malformed summaries all produce an empty list instead of an
     * exception.
     */
    private fun loadPreviousSessions(file: File?): List<JSONObject> {
        if (file == null || !file.isFile) return emptyList()
        return try {
            val sessions = JSONObject(file.readText(Charsets.UTF_8)).optJSONArray("sessions") ?: JSONArray()
            buildList {
                for (index in 0 until sessions.length()) add(JSONObject(sessions.getJSONObject(index).toString()))
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    private fun createMissionZip(mission: File, target: File, excludedName: String) {
        // Canonical paths resolve links and ".." so the prefix check below compares real
        // locations.
        val canonicalMission = mission.canonicalFile
        ZipOutputStream(BufferedOutputStream(FileOutputStream(target))).use { zip ->
            zip.setLevel(Deflater.BEST_SPEED)
            // The archive's top folder is the cleaned mission name; example: mission "M 1" gives
            // entries like M_1/AI_TEST/ai_events.csv.
            val rootInArchive = sanitizeFilename(mission.name).ifBlank { "mission" }
            // This skips the archive being created, ".part" files, ".DS_Store" and earlier
            // SYBEVEX_AI_TEST_*.zip exports, so archives do not nest. Sorting by path gives a
            // stable entry order.
            mission.walkTopDown()
                .filter { it != mission && it.name != excludedName && !it.name.endsWith(".part", ignoreCase = true) && !it.name.equals(".DS_Store", ignoreCase = true) && !(it.isFile && it.name.startsWith("SYBEVEX_AI_TEST_") && it.name.endsWith(".zip", ignoreCase = true)) }
                .sortedBy { it.absolutePath }
                .forEach { file ->
                    val canonicalFile = file.canonicalFile
                    // Any entry whose real path resolves outside the mission folder aborts the
                    // export with an exception instead of being stored.
                    if (!canonicalFile.path.startsWith(canonicalMission.path + File.separator)) {
                        throw IllegalStateException("Nedrošs ZIP ceļš: ${file.absolutePath}")
                    }
                    val relative = canonicalFile.relativeTo(canonicalMission).invariantSeparatorsPath
                    // Directories get a trailing slash so they are stored as folder entries, not
                    // as empty files.
                    val entryName = "$rootInArchive/$relative" + if (file.isDirectory) "/" else ""
                    // Each entry keeps the file's modification time.
                    val entry = ZipEntry(entryName).apply { time = file.lastModified() }
                    zip.putNextEntry(entry)
                    if (file.isFile) {
                        file.inputStream().buffered().use { input -> input.copyTo(zip, 65536) }
                    }
                    zip.closeEntry()
                }
        }
    }

    private fun closeWriters() {
        // Each flush and close is tried on its own, so one failing writer does not keep the others
        // open.
        listOf(eventsWriter, runtimeWriter, errorsWriter).forEach { writer ->
            try {
                writer?.flush()
            } catch (e: Throwable) {
            }
            try {
                writer?.close()
            } catch (e: Throwable) {
            }
        }
        // Nulling the fields sends later runtime and error logging to direct file appends and
        // makes record return early.
        eventsWriter = null
        runtimeWriter = null
        errorsWriter = null
    }

    private fun openAppendWriter(file: File): BufferedWriter {
        file.parentFile?.mkdirs()
        // Opens in append mode with UTF-8, so existing content is kept across sessions.
        return BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8))
    }

    /**
     * Used where a failure must not interrupt the caller; the only trace of a failure is
     * lastError.
     */
    private fun appendTextSafely(file: File, text: String) {
        try {
            file.parentFile?.mkdirs()
            file.appendText(text, Charsets.UTF_8)
        } catch (throwable: Throwable) {
            lastError = throwable.message ?: throwable.javaClass.simpleName
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex digits, so the SHA-256 result is 64
        // characters long.
        return digest.digest().joinToString("") { byte -> String.format(Locale.US, "%02x", byte) }
    }

    /**
     * Doubles inner quotes and replaces line breaks with spaces so every CSV row stays on one
     * line; example: a"b becomes "a""b".
     */
    private fun csv(value: String): String {
        val escaped = value.replace("\"", "\"\"").replace("\n", " ").replace("\r", " ")
        return "\"$escaped\""
    }

    /**
     * Always five decimals with a dot separator whatever the device locale; 0.5 becomes 0.50000.
     */
    private fun format(value: Float): String = String.format(Locale.US, "%.5f", value)
    private fun iso(timestampMs: Long): String = ISO_TIMESTAMP.get().format(Date(timestampMs))
    private fun filenameTimestamp(timestampMs: Long): String = FILE_TIMESTAMP.get().format(Date(timestampMs))
    /**
     * A millisecond timestamp plus the first 8 characters of a random UUID, so ids sort by start
     * time and two starts in the same millisecond still differ.
     */
    private fun buildSessionId(): String {
        return filenameTimestamp(System.currentTimeMillis()) + "_" + UUID.randomUUID().toString().take(8)
    }

    /**
     * Runs of characters outside letters, digits, dot, underscore and hyphen become one
     * underscore, then edge underscores, dots and spaces are trimmed and the result is cut to 80
     * characters; "###" ends up empty and becomes UNKNOWN.
     */
    private fun sanitizeFilename(value: String): String {
        val safe = value.trim()
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .trim('_', '.', ' ')
            .take(80)
        return safe.ifBlank { "UNKNOWN" }
    }

    /**
     * Fully opaque ARGB colors for the box outlines; the literals exceed Int range as Long, hence
     * toInt.
     */
    private fun classColor(aiClass: WideAiClass): Int = when (aiClass) {
        WideAiClass.ROUTE_WIRE_TO_TARGET -> 0xFF00FFFF.toInt()
        WideAiClass.ROUTE_WIRE_AFTER_TARGET -> 0xFF0000FF.toInt()
        WideAiClass.TARGET_POLE -> 0xFF00FF00.toInt()
        WideAiClass.OTHER_POLE -> 0xFFFFFF00.toInt()
        WideAiClass.OTHER_WIRE -> 0xFFFF00FF.toInt()
    }

    companion object {
        private const val AI_DIRECTORY_NAME = "AI_TEST"
        private const val EVENTS_FILENAME = "ai_events.csv"
        private const val RUNTIME_FILENAME = "ai_runtime.log"
        private const val ERRORS_FILENAME = "errors.log"
        private const val SUMMARY_FILENAME = "ai_summary.json"
        private const val TEST_INFO_FILENAME = "test_info.txt"
        private const val EXPORT_INFO_FILENAME = "export_info.txt"
        private const val DETECTIONS_DIRECTORY_NAME = "detections"
        /**
         * Cap on saved images per session; start resets the count.
         */
        private const val MAX_EVENT_IMAGES = 160
        private const val SUMMARY_WRITE_INTERVAL_FRAMES = 25L
        private const val EVENT_IMAGE_COOLDOWN_MS = 3_000L
        private const val TARGET_LOCKED_IMAGE_INTERVAL_MS = 10_000L

        /**
         * Entering one of these states can trigger an image save; OFF and STARTING never do.
         */
        private val EVENT_STATES = setOf(
            WideAiTrackingState.ROUTE_LOCKED,
            WideAiTrackingState.TARGET_CANDIDATE,
            WideAiTrackingState.TARGET_LOCKED,
            WideAiTrackingState.TARGET_TEMPORARILY_LOST,
            WideAiTrackingState.TARGET_AMBIGUOUS,
            WideAiTrackingState.TARGET_LOST,
            WideAiTrackingState.ERROR
        )

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own formatter; this pattern
         * adds milliseconds and a numeric zone offset.
         */
        private val ISO_TIMESTAMP = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            }
        }
        /**
         * A pattern without separators or colons, so the value can be used in file names and sorts
         * by time.
         */
        private val FILE_TIMESTAMP = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
            }
        }

        /**
         * 32 column names; the rows built in record and recordError must keep this count and
         * order.
         */
        private val EVENTS_HEADER = listOf(
            "timestamp_iso", "timestamp_ms", "session_id", "frame_sequence", "frame_id",
            "object_id", "inspection_point", "tracking_state", "track_id", "success",
            "model_status", "inference_ms", "source_width", "source_height",
            "route_to_count", "route_to_best_conf", "route_after_count",
            "route_after_best_conf", "target_count", "target_best_conf",
            "other_pole_count", "other_pole_best_conf", "other_wire_count",
            "other_wire_best_conf", "target_x", "target_y", "wire_angle_deg",
            "wire_center_x", "detections_count", "detections", "tracking_message", "error"
        ).joinToString(",")
    }
}
