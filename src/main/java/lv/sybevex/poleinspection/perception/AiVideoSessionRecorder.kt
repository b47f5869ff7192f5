/*
 * Records one AI video capture session as a folder of CSV tables, plain text logs and a JSON
 * summary under the mission folder. start creates the session directory, opens one buffered writer
 * per log file and writes the CSV headers. recordTelemetry then appends one row per sample,
 * derives vertical speed from successive altitudes and feeds a small state machine that opens and
 * closes pole candidates from streaks of descent, low hover and ascent. finish closes any open
 * candidate, marks the session inactive, rewrites the summary and closes the writers; after that,
 * recordGeneratedMedia still accepts media for a short grace window by appending straight to the
 * files.
 */
package lv.sybevex.poleinspection.perception

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

import lv.sybevex.poleinspection.dji.AiVideoCameraStatus
import lv.sybevex.poleinspection.model.DroneState

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance is reused across sessions: start resets every per-session field, and every public
 * method is synchronized, so the counters, writers and candidate state are only changed under the
 * instance lock.
 */
class AiVideoSessionRecorder {

    companion object {
        /**
         * Only written into the summary as telemetry_interval_ms; nothing here throttles samples,
         * so the caller sets the pace of recordTelemetry.
         */
        const val TELEMETRY_TARGET_INTERVAL_MS = 200L

        private const val AI_DIRECTORY_NAME = "AI_TEST"
        private const val VIDEO_SESSIONS_DIRECTORY_NAME = "video_sessions"
        private const val TELEMETRY_FILENAME = "telemetry.csv"
        private const val EVENTS_FILENAME = "video_events.csv"
        private const val CANDIDATES_FILENAME = "pole_candidates.csv"
        private const val GENERATED_MEDIA_FILENAME = "generated_media.csv"
        private const val RUNTIME_FILENAME = "video_runtime.log"
        private const val ERRORS_FILENAME = "video_errors.log"
        private const val SUMMARY_FILENAME = "video_session.json"

        /**
         * The summary is rewritten when the telemetry row count reaches a multiple of this, e.g.
         * rows 100, 200 and 300; at 200 ms spacing that is about every 20 seconds.
         */
        private const val SUMMARY_INTERVAL_ROWS = 100L
        /**
         * After finish, generated media stamped up to this many milliseconds past the stop time
         * are still logged.
         */
        private const val GENERATED_MEDIA_GRACE_MS = 15_000L

        /**
         * Speeds are in metres per second and vertical speed is negative while descending, so a
         * sample at -0.5 counts as descent and one at -0.2 does not.
         */
        private const val DESCENT_SPEED_THRESHOLD_MS = -0.35
        private const val ASCENT_SPEED_THRESHOLD_MS = 0.35
        private const val LOW_HOVER_VERTICAL_SPEED_MS = 0.20
        private const val LOW_HOVER_HORIZONTAL_SPEED_MS = 1.0
        /**
         * Counts of consecutive samples, not durations; a single sample outside the threshold
         * resets the streak to zero.
         */
        private const val REQUIRED_MOTION_SAMPLES = 3
        private const val REQUIRED_LOW_HOVER_SAMPLES = 3
        /**
         * Ascent is confirmed only when both limits hold: at least 800 ms since the ascent start
         * and at least 1 m above the candidate's lowest altitude.
         */
        private const val MIN_ASCENT_CONFIRM_MS = 800L
        private const val MIN_ASCENT_FROM_LOW_M = 1.0

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance through
         * ThreadLocal.
         */
        private val ISO_TIMESTAMP = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        }
        private val FILE_TIMESTAMP = ThreadLocal.withInitial {
            SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
        }

        /**
         * Column order must match the value list built in recordTelemetry, or rows shift under the
         * wrong headings.
         */
        private const val TELEMETRY_HEADER =
            "timestamp_iso,timestamp_ms,elapsed_realtime_ms,video_elapsed_ms,session_id," +
                "latitude,longitude,relative_altitude_m,horizontal_speed_m_s,vertical_speed_m_s," +
                "aircraft_yaw_deg,gimbal_pitch_deg,rtk_status,horizontal_accuracy_m,is_flying," +
                "camera_recording,camera_recording_time_s,camera_mode,camera_source,zoom_ratio," +
                "object_id,pole_candidate_id"

        private const val EVENTS_HEADER =
            "timestamp_iso,timestamp_ms,video_elapsed_ms,session_id,event,detail"

        /**
         * Column order must match the row written in closeCandidate.
         */
        private const val CANDIDATES_HEADER =
            "session_id,candidate_id,start_iso,start_timestamp_ms,start_video_elapsed_ms,start_altitude_m," +
                "start_latitude,start_longitude,lowest_iso,lowest_timestamp_ms," +
                "lowest_video_elapsed_ms,lowest_altitude_m,lowest_latitude,lowest_longitude," +
                "ascent_start_timestamp_ms,ascent_start_video_elapsed_ms,end_timestamp_ms," +
                "end_video_elapsed_ms,end_reason"

        private const val GENERATED_MEDIA_HEADER =
            "timestamp_iso,timestamp_ms,video_elapsed_ms,session_id,media_type,media_index,size_bytes,create_time"
    }

    /**
     * Start fields are fixed when the candidate opens, the lowest fields move down as altitude
     * drops, and the ascent and end fields stay null until those stages are reached; a CSV row is
     * written only when it closes.
     */
    private data class PoleCandidate(
        val candidateId: String,
        val startTimestampMs: Long,
        val startVideoElapsedMs: Long,
        val startAltM: Double,
        val startLat: Double,
        val startLon: Double,
        var lowestAltM: Double,
        var lowestTimestampMs: Long,
        var lowestVideoElapsedMs: Long,
        var lowestLat: Double,
        var lowestLon: Double,
        var lowHoverRecorded: Boolean = false,
        var ascentStartTimestampMs: Long? = null,
        var ascentStartVideoElapsedMs: Long? = null,
        var endTimestampMs: Long? = null,
        var endVideoElapsedMs: Long? = null,
        var endReason: String? = null
    )

    /**
     * active is true only between start and finish, while sessionDirectory stays set after finish
     * so late media and repeated finish calls still reach the last session.
     */
    private var active = false
    private var sessionId: String? = null
    private var sessionDirectory: File? = null
    private var captureStartWallTimeMs: Long = 0L
    private var captureStartElapsedRealtimeMs: Long = 0L
    /**
     * Null until finish, and written into the summary as JSON nulls until then.
     */
    private var captureStopWallTimeMs: Long? = null
    private var captureStopElapsedRealtimeMs: Long? = null
    private var appVersion: String = "unknown"
    private var missionFolderPath: String = ""

    /**
     * Null before start and after closeWriters; methods that need them either return early or
     * append directly to the matching file.
     */
    private var telemetryWriter: BufferedWriter? = null
    private var eventsWriter: BufferedWriter? = null
    private var candidatesWriter: BufferedWriter? = null
    private var generatedMediaWriter: BufferedWriter? = null
    private var runtimeWriter: BufferedWriter? = null
    private var errorsWriter: BufferedWriter? = null

    private var telemetryFile: File? = null
    private var eventsFile: File? = null
    private var candidatesFile: File? = null
    private var generatedMediaFile: File? = null
    private var runtimeFile: File? = null
    private var errorsFile: File? = null
    private var summaryFile: File? = null

    /**
     * Reset by start and reported by both status and the summary.
     */
    private var telemetryRows = 0L
    private var eventsRecorded = 0L
    private var poleCandidatesRecorded = 0
    private var generatedMediaRecorded = 0
    private var lastError: String? = null

    /**
     * Previous sample's state and wall time, used only to compute vertical speed from the altitude
     * change.
     */
    private var lastState: DroneState? = null
    private var lastSampleWallTimeMs: Long = 0L
    /**
     * Starts as null, so the first sample of a session always differs and logs a TAKEOFF or
     * LANDING event.
     */
    private var lastIsFlying: Boolean? = null
    /**
     * Last seen camera recording time, compared on each sample to spot the value going backwards.
     */
    private var previousCameraRecordingTimeS: Int? = null
    /**
     * Long.MAX_VALUE while a session runs; finish replaces it with the stop time plus the grace
     * period.
     */
    private var generatedMediaGraceUntilWallTimeMs: Long = 0L
    private var descentSamples = 0
    private var ascentSamples = 0
    private var lowHoverSamples = 0
    /**
     * At most one candidate is open at a time; candidateSequence numbers candidates within a
     * session and is not reset when one closes.
     */
    private var candidate: PoleCandidate? = null
    private var candidateSequence = 0
    /**
     * Kept in memory because every summary write rebuilds the generated_media array from scratch.
     */
    private val generatedMediaEntries = mutableListOf<AiVideoGeneratedMedia>()
    /**
     * Saved by finish so that summaries rewritten for late media keep the final camera and mask
     * values instead of nulls.
     */
    private var finishedCameraStatus: AiVideoCameraStatus? = null
    private var finishedMaskStatus: AiVideoMaskCaptureStatus? = null

    /**
     * Opens a new session and returns its directory; throws IllegalStateException if a directory
     * can't be created, before any field of the new session is set.
     */
    @Synchronized
    fun start(
        missionFolder: File,
        appVersion: String,
        captureStartWallTimeMs: Long,
        captureStartElapsedRealtimeMs: Long,
        cameraStatus: AiVideoCameraStatus
    ): File {
        // Closes a still active previous session first with reason NEW_CAPTURE, so its writers are
        // flushed and closed before the fields are reused. A finished session keeps its summary.
        if (active) finish("NEW_CAPTURE", null, null)

        // mkdirs returns false when the folder already exists, so the isDirectory check tells an
        // existing folder apart from a real failure.
        if (!missionFolder.mkdirs() && !missionFolder.isDirectory) {
            throw IllegalStateException("Nevar izveidot misijas mapi: ${missionFolder.absolutePath}")
        }
        val aiDirectory = File(missionFolder, AI_DIRECTORY_NAME)
        val sessionsDirectory = File(aiDirectory, VIDEO_SESSIONS_DIRECTORY_NAME)
        if (!sessionsDirectory.mkdirs() && !sessionsDirectory.isDirectory) {
            throw IllegalStateException("Nevar izveidot AI video testa mapi: ${sessionsDirectory.absolutePath}")
        }
        // The random UUID suffix makes two starts within the same millisecond unlikely to share a
        // directory.
        val currentSessionId = buildSessionId()
        val currentSessionDirectory = File(sessionsDirectory, currentSessionId)
        if (!currentSessionDirectory.mkdirs() && !currentSessionDirectory.isDirectory) {
            throw IllegalStateException("Nevar izveidot AI video sesiju: ${currentSessionDirectory.absolutePath}")
        }

        this.active = true
        this.sessionId = currentSessionId
        this.sessionDirectory = currentSessionDirectory
        this.captureStartWallTimeMs = captureStartWallTimeMs
        this.captureStartElapsedRealtimeMs = captureStartElapsedRealtimeMs
        this.captureStopWallTimeMs = null
        this.captureStopElapsedRealtimeMs = null
        this.appVersion = appVersion.ifBlank { "unknown" }
        this.missionFolderPath = missionFolder.absolutePath
        telemetryRows = 0L
        eventsRecorded = 0L
        poleCandidatesRecorded = 0
        generatedMediaRecorded = 0
        lastError = null
        lastState = null
        lastSampleWallTimeMs = 0L
        lastIsFlying = null
        // Seeded from the start status so a recording time that drops on the very first sample is
        // already reported.
        previousCameraRecordingTimeS = cameraStatus.recordingTimeSeconds
        // No cutoff while active; recordGeneratedMedia tests active first anyway, and only finish
        // sets a real deadline.
        generatedMediaGraceUntilWallTimeMs = Long.MAX_VALUE
        descentSamples = 0
        ascentSamples = 0
        lowHoverSamples = 0
        candidate = null
        candidateSequence = 0
        generatedMediaEntries.clear()
        finishedCameraStatus = null
        finishedMaskStatus = null

        telemetryFile = File(currentSessionDirectory, TELEMETRY_FILENAME)
        eventsFile = File(currentSessionDirectory, EVENTS_FILENAME)
        candidatesFile = File(currentSessionDirectory, CANDIDATES_FILENAME)
        generatedMediaFile = File(currentSessionDirectory, GENERATED_MEDIA_FILENAME)
        runtimeFile = File(currentSessionDirectory, RUNTIME_FILENAME)
        errorsFile = File(currentSessionDirectory, ERRORS_FILENAME)
        summaryFile = File(currentSessionDirectory, SUMMARY_FILENAME)

        // Each writer truncates any existing file; headers are flushed at once so even an empty
        // session leaves readable CSV files.
        telemetryWriter = writer(telemetryFile!!).apply {
            write(TELEMETRY_HEADER)
            newLine()
            flush()
        }
        eventsWriter = writer(eventsFile!!).apply {
            write(EVENTS_HEADER)
            newLine()
            flush()
        }
        candidatesWriter = writer(candidatesFile!!).apply {
            write(CANDIDATES_HEADER)
            newLine()
            flush()
        }
        generatedMediaWriter = writer(generatedMediaFile!!).apply {
            write(GENERATED_MEDIA_HEADER)
            newLine()
            flush()
        }
        // The runtime and error logs are free text and get no header.
        runtimeWriter = writer(runtimeFile!!)
        errorsWriter = writer(errorsFile!!)

        recordRuntime(
            level = "INFO",
            event = "CAPTURE_START",
            message = "AI video capture started; mode=${cameraStatus.cameraMode}; source=${cameraStatus.cameraSource}; zoom=${cameraStatus.zoomRatio}"
        )
        recordEvent(
            timestampMs = captureStartWallTimeMs,
            event = "CAPTURE_START",
            detail = "camera_mode=${cameraStatus.cameraMode}; camera_source=${cameraStatus.cameraSource}; zoom=${cameraStatus.zoomRatio}"
        )
        // Writing the summary at start leaves a JSON file in the folder even if finish is never
        // reached.
        writeSummary("START", cameraStatus, null)
        return currentSessionDirectory
    }

    /**
     * Does nothing unless a session is active and its telemetry writer is open.
     */
    @Synchronized
    fun recordTelemetry(
        timestampMs: Long,
        elapsedRealtimeMs: Long,
        state: DroneState,
        isFlying: Boolean,
        cameraStatus: AiVideoCameraStatus,
        cameraSource: String?,
        cameraZoomRatio: Double?,
        activePoleId: String?
    ) {
        if (!active) return
        val writer = telemetryWriter ?: return
        // Video time comes from the monotonic elapsed-realtime clock, clamped to zero for samples
        // stamped before the capture started.
        val videoElapsedMs = (elapsedRealtimeMs - captureStartElapsedRealtimeMs).coerceAtLeast(0L)
        val previous = lastState
        // Zero marks the first sample of a session; later gaps are clamped to at least 1 ms so a
        // repeated timestamp cannot divide by zero.
        val dtMs = if (lastSampleWallTimeMs > 0L) {
            (timestampMs - lastSampleWallTimeMs).coerceAtLeast(1L)
        } else {
            0L
        }
        // Example: altitude 10.0 m then 9.9 m over 200 ms gives dt 0.2 s and -0.1 / 0.2 = -0.5
        // m/s, a descent sample.
        val verticalSpeedMs = if (previous != null && dtMs > 0L) {
            val dtSeconds = dtMs / 1000.0
            (state.position.altM - previous.position.altM) / dtSeconds
        } else {
            0.0
        }

        // Optional values become empty fields and string fields are quoted by csv; numeric
        // precision is fixed per column by fmt.
        writer.write(
            listOf(
                iso(timestampMs),
                timestampMs,
                elapsedRealtimeMs,
                videoElapsedMs,
                csv(sessionId.orEmpty()),
                fmt(state.position.lat, 9),
                fmt(state.position.lon, 9),
                fmt(state.position.altM, 3),
                fmt(state.speedMs, 3),
                fmt(verticalSpeedMs, 3),
                fmt(state.yawDeg, 2),
                state.gimbalPitchDeg?.let { fmt(it, 2) }.orEmpty(),
                state.rtkStatus.name,
                state.horizontalAccuracyM?.let { fmt(it, 3) }.orEmpty(),
                isFlying,
                cameraStatus.recording,
                cameraStatus.recordingTimeSeconds ?: "",
                csv(cameraStatus.cameraMode.orEmpty()),
                csv(cameraSource.orEmpty()),
                cameraZoomRatio?.let { fmt(it, 3) }.orEmpty(),
                csv(activePoleId.orEmpty()),
                csv(candidate?.candidateId.orEmpty())
            ).joinToString(",")
        )
        writer.newLine()
        // Rows are flushed only every tenth row, so up to nine rows can sit in the buffer until
        // the next flush or closeWriters.
        telemetryRows++
        if (telemetryRows % 10L == 0L) writer.flush()

        // Runs after the row is written, so the row on which a candidate opens has an empty
        // pole_candidate_id and the row on which it closes still carries it.
        processFlightEvents(timestampMs, videoElapsedMs, state, isFlying, verticalSpeedMs)
        previousCameraRecordingTimeS?.let { previousRecordingTime ->
            val currentRecordingTime = cameraStatus.recordingTimeSeconds
            // A drop such as 42 to 0 is logged as a reset; a null current value is not compared,
            // and because it is still stored below, the next sample's comparison is skipped too.
            if (currentRecordingTime != null && currentRecordingTime < previousRecordingTime) {
                recordEvent(
                    timestampMs = timestampMs,
                    event = "CAMERA_RECORDING_TIME_RESET",
                    detail = "previous=$previousCameraRecordingTimeS; current=$currentRecordingTime"
                )
            }
        }
        previousCameraRecordingTimeS = cameraStatus.recordingTimeSeconds
        lastState = state
        lastSampleWallTimeMs = timestampMs
        // Only reached while active, since finished sessions return at the top.
        if (telemetryRows % SUMMARY_INTERVAL_ROWS == 0L) {
            writeSummary("PERIODIC", cameraStatus, null)
        }
    }

    /**
     * Logs one generated media item while the session is active, or after finish until the grace
     * deadline; ignored if no session has ever started.
     */
    @Synchronized
    fun recordGeneratedMedia(media: AiVideoGeneratedMedia) {
        if (sessionDirectory == null) return
        // Example: finish at time T sets the deadline to T + 15,000, so media stamped T + 10,000
        // is kept and media stamped T + 20,000 is dropped.
        if (!active && media.timestampMs > generatedMediaGraceUntilWallTimeMs) return

        generatedMediaEntries += media
        generatedMediaRecorded++
        val videoElapsedMs = (media.timestampMs - captureStartWallTimeMs).coerceAtLeast(0L)
        val row = listOf(
            iso(media.timestampMs),
            media.timestampMs,
            videoElapsedMs,
            csv(sessionId.orEmpty()),
            csv(media.type),
            media.index ?: "",
            media.sizeBytes ?: "",
            csv(media.createTime.orEmpty())
        ).joinToString(",")

        // The elvis fallback runs only when the writer is null, i.e. after finish, and then
        // appends the row straight to the CSV file.
        generatedMediaWriter?.apply {
            write(row)
            newLine()
            flush()
        } ?: generatedMediaFile?.appendText(row + "\n", Charsets.UTF_8)

        val detail = "type=${media.type}; index=${media.index}; size=${media.sizeBytes}; create=${media.createTime}"
        // The fallback builds the same six columns as recordEvent, which would otherwise return
        // silently once the events writer is closed.
        if (eventsWriter != null) {
            recordEvent(media.timestampMs, "GENERATED_MEDIA", detail)
        } else {
            val eventRow = listOf(
                iso(media.timestampMs),
                media.timestampMs,
                videoElapsedMs,
                csv(sessionId.orEmpty()),
                csv("GENERATED_MEDIA"),
                csv(detail)
            ).joinToString(",")
            eventsFile?.appendText(eventRow + "\n", Charsets.UTF_8)
            eventsRecorded++
        }
        // Summary failures are swallowed so media logging never throws; while active the saved
        // finish statuses are null, so camera and mask fields are written as nulls.
        runCatching {
            writeSummary(if (active) "GENERATED_MEDIA" else "GENERATED_MEDIA_AFTER_STOP", finishedCameraStatus, finishedMaskStatus)
        }
    }

    /**
     * Stores lastError even without a session and writes to the errors writer, or after finish
     * appends to the errors file; with neither it writes nothing.
     */
    @Synchronized
    fun recordError(event: String, message: String, throwable: Throwable? = null) {
        lastError = "$event: $message"
        val row = buildString {
            append(iso(System.currentTimeMillis()))
            append(" | ")
            append(sessionId.orEmpty())
            append(" | ")
            append(event)
            append(" | ")
            // Line breaks in the message are flattened so it stays on one line; only the stack
            // trace, if any, spans further lines.
            append(message.replace("\n", " ").replace("\r", " "))
            if (throwable != null) {
                append("\n")
                append(throwable.stackTraceToString())
            }
            append("\n")
        }
        // Wrapped so that a failing write cannot throw out of error reporting.
        runCatching {
            errorsWriter?.apply {
                write(row)
                flush()
            } ?: errorsFile?.appendText(row, Charsets.UTF_8)
        }
    }

    /**
     * Safe to call again after a session ended: later calls skip the stop event, rewrite the
     * summary with the new reason and statuses, and close writers that are already null.
     */
    @Synchronized
    fun finish(
        reason: String,
        cameraStatus: AiVideoCameraStatus?,
        maskStatus: AiVideoMaskCaptureStatus?
    ): AiVideoCaptureRecorderStatus {
        if (sessionDirectory == null) return status()

        // Closed while the writers are still open so its CSV row and end event reach the files,
        // with reason CAPTURE_FINISH.
        if (candidate != null) {
            closeCandidate(System.currentTimeMillis(), (System.currentTimeMillis() - captureStartWallTimeMs).coerceAtLeast(0L), "CAPTURE_FINISH")
        }
        if (active) {
            val stopWallTimeMs = System.currentTimeMillis()
            captureStopWallTimeMs = stopWallTimeMs
            // The stop's elapsed-realtime value is derived from the wall-clock duration rather
            // than read from a clock.
            captureStopElapsedRealtimeMs = captureStartElapsedRealtimeMs +
                (stopWallTimeMs - captureStartWallTimeMs).coerceAtLeast(0L)
            recordEvent(stopWallTimeMs, "CAPTURE_STOP", reason)
            recordRuntime("INFO", "CAPTURE_STOP", reason)
            active = false
            // Opens the grace window for media reported after the stop.
            generatedMediaGraceUntilWallTimeMs = stopWallTimeMs + GENERATED_MEDIA_GRACE_MS
        }
        finishedCameraStatus = cameraStatus
        finishedMaskStatus = maskStatus
        // A summary failure is kept in lastError instead of thrown so the writers still get
        // closed.
        val summaryResult = runCatching { writeSummary(reason, cameraStatus, maskStatus) }
        summaryResult.exceptionOrNull()?.let { error ->
            lastError = "SUMMARY: ${error.message ?: error.javaClass.simpleName}"
        }
        // Must follow the summary and the stop event, since both need the writers that this nulls.
        closeWriters()
        return status()
    }

    @Synchronized
    fun status(): AiVideoCaptureRecorderStatus =
        AiVideoCaptureRecorderStatus(
            active = active,
            sessionId = sessionId,
            sessionDirectoryPath = sessionDirectory?.absolutePath,
            telemetryRows = telemetryRows,
            eventsRecorded = eventsRecorded,
            poleCandidatesRecorded = poleCandidatesRecorded,
            generatedMediaRecorded = generatedMediaRecorded,
            lastError = lastError
        )

    @Synchronized
    fun currentSessionId(): String? = sessionId

    @Synchronized
    fun currentSessionDirectory(): File? = sessionDirectory

    /**
     * Updates the descent, ascent and low-hover streaks for one sample and moves the single open
     * candidate through its stages: open after three descent samples, track the lowest point, log
     * one LOW_POINT, mark the ascent start, then close once the ascent is confirmed.
     */
    private fun processFlightEvents(
        timestampMs: Long,
        videoElapsedMs: Long,
        state: DroneState,
        isFlying: Boolean,
        verticalSpeedMs: Double
    ) {
        val flyingChanged = lastIsFlying != isFlying
        if (flyingChanged) {
            recordEvent(
                timestampMs = timestampMs,
                event = if (isFlying) "TAKEOFF" else "LANDING",
                detail = "alt=${fmt(state.position.altM, 2)}"
            )
            // Landing ends any open candidate with reason LANDING.
            if (!isFlying && candidate != null) {
                closeCandidate(timestampMs, videoElapsedMs, "LANDING")
            }
            lastIsFlying = isFlying
        }
        // On the ground all streaks restart and no candidate logic runs.
        if (!isFlying) {
            descentSamples = 0
            ascentSamples = 0
            lowHoverSamples = 0
            return
        }

        // The descent and ascent ranges don't overlap, so at most one of these two streaks can
        // grow on a sample; the hover streak is counted independently.
        if (verticalSpeedMs <= DESCENT_SPEED_THRESHOLD_MS) {
            descentSamples++
        } else {
            descentSamples = 0
        }
        if (verticalSpeedMs >= ASCENT_SPEED_THRESHOLD_MS) {
            ascentSamples++
        } else {
            ascentSamples = 0
        }
        // Low hover needs both small vertical speed and horizontal speed of at most 1 m/s.
        if (
            abs(verticalSpeedMs) <= LOW_HOVER_VERTICAL_SPEED_MS &&
            state.speedMs <= LOW_HOVER_HORIZONTAL_SPEED_MS
        ) {
            lowHoverSamples++
        } else {
            lowHoverSamples = 0
        }

        // Example: at 200 ms spacing with -0.5 m/s, the third descending sample opens the
        // candidate, so its start altitude is that sample's altitude, about 0.2 m below where
        // descent began.
        if (candidate == null && descentSamples >= REQUIRED_MOTION_SAMPLES) {
            // Ids run POLE_001, POLE_002 and so on within the session.
            candidateSequence++
            val newCandidate = PoleCandidate(
                candidateId = "POLE_${candidateSequence.toString().padStart(3, '0')}",
                startTimestampMs = timestampMs,
                startVideoElapsedMs = videoElapsedMs,
                startAltM = state.position.altM,
                startLat = state.position.lat,
                startLon = state.position.lon,
                lowestAltM = state.position.altM,
                lowestTimestampMs = timestampMs,
                lowestVideoElapsedMs = videoElapsedMs,
                lowestLat = state.position.lat,
                lowestLon = state.position.lon
            )
            candidate = newCandidate
            recordEvent(timestampMs, "POLE_CANDIDATE_START", "${newCandidate.candidateId}; descent_v=${fmt(verticalSpeedMs, 2)}")
        }

        val currentCandidate = candidate ?: return
        // Strictly lower, so on equal altitudes the earliest sample stays the lowest point.
        if (state.position.altM < currentCandidate.lowestAltM) {
            currentCandidate.lowestAltM = state.position.altM
            currentCandidate.lowestTimestampMs = timestampMs
            currentCandidate.lowestVideoElapsedMs = videoElapsedMs
            currentCandidate.lowestLat = state.position.lat
            currentCandidate.lowestLon = state.position.lon
        }
        // Logged at most once per candidate; the hover streak is always zero when a candidate
        // opens because the opening sample is descending faster than the hover limit.
        if (!currentCandidate.lowHoverRecorded && lowHoverSamples >= REQUIRED_LOW_HOVER_SAMPLES) {
            currentCandidate.lowHoverRecorded = true
            recordEvent(
                timestampMs = timestampMs,
                event = "LOW_POINT",
                detail = "${currentCandidate.candidateId}; alt=${fmt(state.position.altM, 2)}; video_ms=$videoElapsedMs"
            )
        }
        // Only the first qualifying ascent streak is recorded, even if the drone dips again
        // afterwards.
        if (currentCandidate.ascentStartTimestampMs == null && ascentSamples >= REQUIRED_MOTION_SAMPLES) {
            currentCandidate.ascentStartTimestampMs = timestampMs
            currentCandidate.ascentStartVideoElapsedMs = videoElapsedMs
            recordEvent(
                timestampMs,
                "ASCENT_START",
                "${currentCandidate.candidateId}; v=${fmt(verticalSpeedMs, 2)}; low_alt=${fmt(currentCandidate.lowestAltM, 2)}"
            )
        }
        val ascentStart = currentCandidate.ascentStartTimestampMs
        // Example: lowest point 3.0 m, ascent start at t; the candidate closes at the first sample
        // at or after t + 800 ms whose altitude is at least 4.0 m. If that never happens it stays
        // open until landing or finish.
        if (
            ascentStart != null &&
            timestampMs - ascentStart >= MIN_ASCENT_CONFIRM_MS &&
            state.position.altM >= currentCandidate.lowestAltM + MIN_ASCENT_FROM_LOW_M
        ) {
            closeCandidate(timestampMs, videoElapsedMs, "ASCENT_CONFIRMED")
        }
    }

    /**
     * Writes the candidate's CSV row and end event, then clears it; does nothing if none is open.
     */
    private fun closeCandidate(timestampMs: Long, videoElapsedMs: Long, reason: String) {
        val currentCandidate = candidate ?: return
        currentCandidate.endTimestampMs = timestampMs
        currentCandidate.endVideoElapsedMs = videoElapsedMs
        currentCandidate.endReason = reason

        candidatesWriter?.apply {
            write(
                listOf(
                    csv(sessionId.orEmpty()),
                    csv(currentCandidate.candidateId),
                    iso(currentCandidate.startTimestampMs),
                    currentCandidate.startTimestampMs,
                    currentCandidate.startVideoElapsedMs,
                    fmt(currentCandidate.startAltM, 3),
                    fmt(currentCandidate.startLat, 9),
                    fmt(currentCandidate.startLon, 9),
                    iso(currentCandidate.lowestTimestampMs),
                    currentCandidate.lowestTimestampMs,
                    currentCandidate.lowestVideoElapsedMs,
                    fmt(currentCandidate.lowestAltM, 3),
                    fmt(currentCandidate.lowestLat, 9),
                    fmt(currentCandidate.lowestLon, 9),
                    currentCandidate.ascentStartTimestampMs ?: "",
                    currentCandidate.ascentStartVideoElapsedMs ?: "",
                    timestampMs,
                    videoElapsedMs,
                    csv(reason)
                ).joinToString(",")
            )
            newLine()
            flush()
        }
        // Counted even when the candidates writer is null and no row was written.
        poleCandidatesRecorded++
        recordEvent(
            timestampMs,
            "POLE_CANDIDATE_END",
            "${currentCandidate.candidateId}; reason=$reason; low_alt=${fmt(currentCandidate.lowestAltM, 2)}; start_ms=${currentCandidate.startVideoElapsedMs}; end_ms=$videoElapsedMs"
        )
        // Streaks restart so the next candidate needs three fresh descent samples.
        candidate = null
        descentSamples = 0
        ascentSamples = 0
        lowHoverSamples = 0
    }

    /**
     * Appends one event row and flushes at once; video time here comes from wall-clock time since
     * the capture start.
     */
    private fun recordEvent(timestampMs: Long, event: String, detail: String) {
        val writer = eventsWriter ?: return
        writer.write(
            listOf(
                iso(timestampMs),
                timestampMs,
                (timestampMs - captureStartWallTimeMs).coerceAtLeast(0L),
                csv(sessionId.orEmpty()),
                csv(event),
                csv(detail)
            ).joinToString(",")
        )
        writer.newLine()
        writer.flush()
        eventsRecorded++
    }

    /**
     * Writes one pipe-separated line with newlines flattened; skipped when the runtime writer is
     * closed.
     */
    private fun recordRuntime(level: String, event: String, message: String) {
        val writer = runtimeWriter ?: return
        writer.write("${iso(System.currentTimeMillis())} | ${level.uppercase(Locale.US)} | ${sessionId.orEmpty()} | $event | ${message.replace("\n", " ").replace("\r", " ")}")
        writer.newLine()
        writer.flush()
    }

    /**
     * Rebuilds the whole summary from current fields on every call; does nothing before the first
     * start.
     */
    private fun writeSummary(
        reason: String,
        cameraStatus: AiVideoCameraStatus?,
        maskStatus: AiVideoMaskCaptureStatus?
    ) {
        val output = summaryFile ?: return
        val generatedMedia = JSONArray()
        generatedMediaEntries.forEach { media ->
            generatedMedia.put(
                JSONObject()
                    .put("timestamp_ms", media.timestampMs)
                    .put("type", media.type)
                    .put("index", media.index)
                    .put("size_bytes", media.sizeBytes)
                    .put("create_time", media.createTime)
            )
        }
        val json = JSONObject()
            .put("format", "SYBEVEX_AI_VIDEO_TEST_V1")
            .put("updated_at", iso(System.currentTimeMillis()))
            .put("reason", reason)
            .put("active", active)
            .put("session_id", sessionId)
            .put("session_directory", sessionDirectory?.absolutePath)
            .put("mission_folder", missionFolderPath)
            .put("app_version", appVersion)
            .put("capture_start_wall_time_ms", captureStartWallTimeMs)
            .put("capture_start_iso", iso(captureStartWallTimeMs))
            .put("capture_start_elapsed_realtime_ms", captureStartElapsedRealtimeMs)
            .put("capture_stop_wall_time_ms", captureStopWallTimeMs)
            .put("capture_stop_elapsed_realtime_ms", captureStopElapsedRealtimeMs)
            .put("telemetry_interval_ms", TELEMETRY_TARGET_INTERVAL_MS)
            .put("telemetry_rows", telemetryRows)
            .put("events_recorded", eventsRecorded)
            .put("pole_candidates_recorded", poleCandidatesRecorded)
            .put("generated_media_recorded", generatedMediaRecorded)
            .put("generated_media", generatedMedia)
            .put("last_error", lastError)
            .put("camera_recording", cameraStatus?.recording)
            .put("camera_recording_time_seconds", cameraStatus?.recordingTimeSeconds)
            .put("camera_mode", cameraStatus?.cameraMode)
            .put("camera_source", cameraStatus?.cameraSource)
            .put("camera_zoom_ratio", cameraStatus?.zoomRatio)
            .put("mask_capture_active", maskStatus?.active)
            .put("mask_frames_observed", maskStatus?.framesObserved)
            .put("mask_frame_sets_saved", maskStatus?.frameSetsSaved)
            .put("masks_saved", maskStatus?.masksSaved)
            .put("overlays_saved", maskStatus?.overlaysSaved)
            .put("source_frames_saved", maskStatus?.sourceFramesSaved)
            .put("mask_capture_last_error", maskStatus?.lastError)
            .put(
                "video_note",
                "MP4 remains on aircraft SD card. Match it by generated media index/create time and video_elapsed_ms."
            )
        // Written to a dot-prefixed temp file first, so a failed write leaves the previous summary
        // untouched.
        val temp = File(output.parentFile, "." + output.name + ".tmp")
        temp.writeText(json.toString(2), Charsets.UTF_8)
        // The old file is deleted before the rename because File.renameTo can fail when the target
        // exists; on any failure the temp file is removed and an exception is thrown.
        if (output.exists() && !output.delete()) {
            temp.delete()
            throw IllegalStateException("Nevar atjaunot ${output.absolutePath}")
        }
        if (!temp.renameTo(output)) {
            temp.delete()
            throw IllegalStateException("Nevar pabeigt ${output.absolutePath}")
        }
    }

    /**
     * Each flush and close runs separately in runCatching so one failing writer doesn't stop the
     * others from closing.
     */
    private fun closeWriters() {
        listOf(
            telemetryWriter,
            eventsWriter,
            candidatesWriter,
            generatedMediaWriter,
            runtimeWriter,
            errorsWriter
        ).forEach {
            runCatching { it?.flush() }
            runCatching { it?.close() }
        }
        // Nulling the fields makes later calls return early or fall back to appending directly to
        // the files.
        telemetryWriter = null
        eventsWriter = null
        candidatesWriter = null
        generatedMediaWriter = null
        runtimeWriter = null
        errorsWriter = null
    }

    /**
     * Opens with append false, so an existing file is overwritten; the mkdirs result is ignored.
     */
    private fun writer(file: File): BufferedWriter {
        file.parentFile?.mkdirs()
        return BufferedWriter(OutputStreamWriter(FileOutputStream(file, false), Charsets.UTF_8))
    }

    /**
     * Wraps the value in quotes, doubles inner quotes and turns line breaks into spaces, e.g. a"b
     * becomes "a""b", so each record stays on one line.
     */
    private fun csv(value: String): String =
        "\"" + value.replace("\"", "\"\"").replace("\n", " ").replace("\r", " ") + "\""

    /**
     * Locale.US keeps a dot as the decimal separator, e.g. 1.5 with 2 decimals gives 1.50, which
     * keeps comma-separated rows intact.
     */
    private fun fmt(value: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", value)

    /**
     * Formats with the calling thread's own formatter, including the local time-zone offset.
     */
    private fun iso(timestampMs: Long): String = ISO_TIMESTAMP.get().format(Date(timestampMs))

    /**
     * Combines the local start time to the millisecond with the first 8 characters of a random
     * UUID.
     */
    private fun buildSessionId(): String =
        "AI_VIDEO_${FILE_TIMESTAMP.get().format(Date())}_${UUID.randomUUID().toString().take(8)}"
}
