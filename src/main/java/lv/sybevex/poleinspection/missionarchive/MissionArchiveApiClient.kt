/*
 * Uploads a locally built mission ZIP to a remote archive server in resumable chunks and reports
 * progress through a caller-supplied callback. upload opens a server session, or reuses the one
 * stored on the job, then reads the server status to confirm that size and SHA-256 match. It then
 * skips chunks the server already holds, streams the rest, and finally asks the server to complete
 * and archive. Every HTTP exchange goes through openConnection and readJsonResponse, which add the
 * API key header and turn a non-2xx status, or a reply without ok true, into an exception. The
 * injected storage gets the job once a new session uuid exists and is told to drop it after
 * archiving or cancellation.
 */
package lv.sybevex.poleinspection.missionarchive

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.Locale

import org.json.JSONObject

/**
 * Holds no mutable state besides the storage it is given, and each request opens and disconnects
 * its own connection.
 */
class MissionArchiveApiClient(private val storage: MissionArchiveStorage) {
    /**
     * Validation failures are thrown as IllegalStateException from error, check and checkNotNull,
     * and network failures surface from HttpURLConnection. The progress callback runs
     * synchronously on the calling thread between blocking calls.
     */
    fun upload(
        initialJob: MissionArchiveJob,
        progress: (MissionArchiveProgress) -> Unit
    ): MissionArchiveUploadResult {
        if (!MissionArchiveApiConfig.isConfigured) error("Misiju servera API atslēga nav konfigurēta.")
        if (!initialJob.archiveFile.exists()) error("Lokālais ZIP vairs nav pieejams.")
        // The stored size must equal the file's current length, otherwise the recorded SHA-256
        // could no longer describe the bytes being sent.
        if (initialJob.archiveFile.length() != initialJob.archiveSizeBytes) {
            error("Lokālā ZIP izmērs ir mainījies. Izveido arhīvu no jauna.")
        }

        // Without a uuid a new server session is created, and the copy carrying the uuid goes to
        // storage.saveJob before any chunk is sent. A job that already has a uuid skips init and
        // continues that session.
        val session = if (initialJob.uploadUuid.isNullOrBlank()) {
            progress(MissionArchiveProgress("init", "4/4 Izveido servera augšupielādi…"))
            val data = requestJson("POST", INIT_URL, initialJob.toInitJson())
            val uuid = data.getJSONObject("upload").getString("upload_uuid").trim()
            check(uuid.isNotBlank()) { "Serveris neatgrieza upload_uuid." }
            initialJob.copy(uploadUuid = uuid).also(storage::saveJob)
        } else {
            initialJob
        }
        // Status is read even right after init, because the chunk size, chunk count and list of
        // received chunks come only from this reply.
        val remote = readStatus(session.uploadUuid.orEmpty())
        val remoteUpload = remote.getJSONObject("upload")
        val status = remoteUpload.getString("status").trim()
        val expectedSize = remoteUpload.getLong("expected_size_bytes")
        val expectedSha = remoteUpload.getString("expected_sha256").trim().lowercase(Locale.US)
        // Both the size and the lowercase hex digest must agree with the server's expectations,
        // and a mismatch means the session describes a different ZIP.
        check(expectedSize == session.archiveSizeBytes && expectedSha == session.archiveSha256.lowercase(Locale.US)) {
            "Servera augšupielādes sesija neatbilst lokālajam ZIP."
        }
        // An already archived session ends here without sending anything. mailSent is true only
        // for mail_status sent, and any other or blank status becomes a warning.
        if (status == "archived") {
            val mailStatus = remoteUpload.optString("mail_status").trim()
            val mailSent = mailStatus == "sent"
            val recipient = remoteUpload.optString("recipient_email").trim().takeIf { it.isNotEmpty() }
            storage.removeCompletedJob(session)
            return MissionArchiveUploadResult(
                archived = true,
                mailSent = mailSent,
                recipientEmail = recipient,
                warning = if (mailSent) null else "ZIP serverī jau bija arhivēts. E-pasta statuss: ${mailStatus.ifBlank { "nav zināms" }}."
            )
        }
        // Any status other than archived or receiving aborts the upload.
        check(status == "receiving") { "Servera augšupielādes statuss nav turpināms: $status." }

        val chunkSize = remoteUpload.getInt("chunk_size_bytes")
        val totalChunks = remoteUpload.getInt("total_chunks")
        // Chunk size must lie between 1,048,576 and 16,777,216 bytes, and the count must equal the
        // ceiling division. For example, 20,000,000 bytes with 8,388,608-byte chunks gives
        // (20,000,000 + 8,388,607) / 8,388,608 = 3.
        check(
            chunkSize in (1 shl 20)..(16 shl 20) && totalChunks > 0 &&
                totalChunks == ((session.archiveSizeBytes + chunkSize - 1) / chunkSize).toInt()
        ) {
            "Serveris atgrieza nederīgu ZIP daļu konfigurāciju."
        }
        // Indexes come from the top-level status object, not from upload. A missing array yields
        // an empty set, so every chunk is sent.
        val received = buildSet {
            remote.optJSONArray("received_chunk_indexes")?.let { array ->
                for (index in 0 until array.length()) add(array.getInt(index))
            }
        }
        // The file is read strictly in order into one chunk-sized buffer that is reused for all
        // chunks.
        BufferedInputStream(FileInputStream(session.archiveFile), chunkSize).use { input ->
            val buffer = ByteArray(chunkSize)
            for (index in 0 until totalChunks) {
                // Only the last chunk may be short. In the 20,000,000-byte example, index 2
                // expects 20,000,000 − 2 × 8,388,608 = 3,222,784 bytes.
                val expected = if (index == totalChunks - 1) {
                    (session.archiveSizeBytes - index.toLong() * chunkSize).toInt()
                } else {
                    chunkSize
                }
                // Chunks already on the server are still read, so the stream stays aligned with
                // the next index.
                val read = readFully(input, buffer, expected)
                check(read == expected) { "ZIP nolasīšana apstājās pie daļas $index." }
                if (index in received) {
                    // The reported byte count is clamped with minOf, so the last chunk never
                    // reports more than the file size.
                    progress(
                        MissionArchiveProgress(
                            "upload",
                            "4/4 Daļa ${index + 1}/$totalChunks jau ir serverī",
                            minOf(session.archiveSizeBytes, (index + 1L) * chunkSize.toLong()),
                            session.archiveSizeBytes
                        )
                    )
                    continue
                }
                // A short last chunk is copied to its exact length, because uploadChunk declares
                // bytes.size as the content length and the digest must cover only real data.
                val payload = if (read == chunkSize) buffer else buffer.copyOf(read)
                val chunkSha = payload.sha256Hex()
                // Before sending, progress reports the bytes of all earlier chunks, and after
                // sending it reports the end of this chunk.
                progress(
                    MissionArchiveProgress(
                        "upload",
                        "4/4 Sūta daļu ${index + 1}/$totalChunks…",
                        index.toLong() * chunkSize,
                        session.archiveSizeBytes
                    )
                )
                // Each chunk goes in its own request. A failure throws and leaves later chunks
                // unsent, and the server's received list lets a later call skip what already
                // arrived.
                uploadChunk(session.uploadUuid.orEmpty(), index, chunkSha, payload)
                progress(
                    MissionArchiveProgress(
                        "upload",
                        "4/4 Nosūtīta daļa ${index + 1}/$totalChunks",
                        minOf(session.archiveSizeBytes, (index + 1L) * chunkSize.toLong()),
                        session.archiveSizeBytes
                    )
                )
            }
        }
        progress(MissionArchiveProgress("complete", "4/4 Serveris pārbauda un arhivē ZIP…", session.archiveSizeBytes, session.archiveSizeBytes))
        // Completion is requested only after every index was either found on the server or sent.
        val completion = requestJson("POST", COMPLETE_URL, JSONObject().put("upload_uuid", session.uploadUuid))
        val completedUpload = completion.getJSONObject("upload")
        // The server must report archived here, otherwise an exception is thrown and the job stays
        // in storage.
        check(completedUpload.optString("status") == "archived") { "Serveris neatgrieza arhivētu statusu." }
        // The warning drops an empty value or the literal text null.
        val result = MissionArchiveUploadResult(
            archived = true,
            mailSent = completion.optBoolean("mail_sent", false),
            recipientEmail = completedUpload.optString("recipient_email").trim().takeIf { it.isNotEmpty() },
            warning = completion.optString("warning").trim().takeIf { it.isNotEmpty() && it != "null" }
        )
        // The job is removed only after the result is built, so a failure while parsing the
        // completion reply keeps it.
        storage.removeCompletedJob(session)
        return result
    }

    /**
     * Server-side cancellation runs first when a uuid exists, and if it throws the local job is
     * not deleted. A false return from deletePendingJob becomes an exception.
     */
    fun cancelPending(job: MissionArchiveJob) {
        val uuid = job.uploadUuid.orEmpty().trim()
        if (uuid.isNotEmpty()) requestJson("POST", CANCEL_URL, JSONObject().put("upload_uuid", uuid))
        if (!storage.deletePendingJob(job)) error("Nepabeigto ZIP neizdevās izdzēst no pults.")
    }

    /**
     * Requests 8,388,608-byte chunks, but upload uses whatever chunk size the status reply
     * returns, after checking its range.
     */
    private fun MissionArchiveJob.toInitJson(): JSONObject = JSONObject()
        .put("archive_filename", archiveFilename)
        .put("archive_size_bytes", archiveSizeBytes)
        .put("archive_sha256", archiveSha256)
        .put("chunk_size_bytes", 8_388_608)
        .put("client_upload_id", clientUploadId)
        .put("mission_id", metadata.missionId)
        .put("dataset", metadata.dataset)
        .put("to_id", metadata.toId)
        .put("aircraft_serial", metadata.aircraftSerial)
        .put("controller_serial", metadata.controllerSerial)
        .put("rtk_username", metadata.rtkUsername)
        .put("app_version", metadata.appVersion)
        .put("device_created_at", metadata.deviceCreatedAt)
        .put("subject", metadata.subject)
        .put("message_text", metadata.messageText)

    /**
     * The uuid is URL-encoded because it travels in the query string of a bodiless GET.
     */
    private fun readStatus(uuid: String): JSONObject {
        val encoded = URLEncoder.encode(uuid, UTF_8.name())
        return requestJson("GET", "$STATUS_URL?upload_uuid=$encoded", null)
    }

    /**
     * The uuid, index and digest are sent both in the query string and as headers. The JSON reply
     * is only checked for errors and then discarded.
     */
    private fun uploadChunk(uuid: String, index: Int, sha: String, bytes: ByteArray) {
        val query = "$CHUNK_URL?upload_uuid=${URLEncoder.encode(uuid, UTF_8.name())}&chunk_index=$index&chunk_sha256=${URLEncoder.encode(sha, UTF_8.name())}"
        val connection = openConnection(query, "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty("X-SYBEVEX-UPLOAD-UUID", uuid)
            setRequestProperty("X-SYBEVEX-CHUNK-INDEX", index.toString())
            setRequestProperty("X-SYBEVEX-CHUNK-SHA256", sha)
            // Fixed-length streaming declares the body length up front instead of buffering the
            // whole body.
            setFixedLengthStreamingMode(bytes.size)
        }
        // The finally block disconnects even when writing or parsing throws.
        try {
            BufferedOutputStream(connection.outputStream).use { it.write(bytes); it.flush() }
            readJsonResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A null body sends a request without output, as the GET status call does. Otherwise the JSON
     * text is written as UTF-8 with its exact byte length.
     */
    private fun requestJson(method: String, url: String, body: JSONObject?): JSONObject {
        val payload = body?.toString()?.toByteArray(UTF_8)
        val connection = openConnection(url, method).apply {
            doOutput = payload != null
            if (payload != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (payload != null) {
                connection.setFixedLengthStreamingMode(payload.size)
                BufferedOutputStream(connection.outputStream).use { it.write(payload); it.flush() }
            }
            return readJsonResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches readJsonResponse as a non-2xx code and
     * fails. Every request carries the API key header.
     */
    private fun openConnection(url: String, method: String): HttpURLConnection =
        (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting waits up to 15 seconds, and each read waits up to 120 seconds.
            connectTimeout = 15_000
            readTimeout = 120_000
            useCaches = false
            doInput = true
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-SYBEVEX-MISSION-KEY", MissionArchiveApiConfig.apiKey)
        }

    /**
     * For non-2xx codes the body is read from the error stream. A missing stream gives empty text,
     * and an unparsable body gives null json.
     */
    private fun readJsonResponse(connection: HttpURLConnection): JSONObject {
        val code = connection.responseCode
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { stream ->
            BufferedReader(InputStreamReader(stream, UTF_8)).use { it.readText() }
        }.orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (code !in 200..299) {
            val serverError = json?.optJSONObject("error")?.optString("message")?.trim()?.takeIf { it.isNotEmpty() }
            // Without a server message, the error shows the body with whitespace runs collapsed to
            // single spaces, cut to 320 characters.
            val snippet = text.trim().replace(Regex("""\s+"""), " ").take(320)
            error(serverError ?: if (snippet.isNotEmpty()) "Servera HTTP $code: $snippet" else "Servera HTTP $code")
        }
        checkNotNull(json) { "Serveris neatgrieza derīgu JSON atbildi." }
        // Even a 2xx reply fails unless it is JSON with ok true.
        check(json.optBoolean("ok", false)) {
            json.optJSONObject("error")?.optString("message")?.trim()?.takeIf { it.isNotEmpty() } ?: "Serveris atgrieza kļūdu."
        }
        return json
    }

    /**
     * Returns fewer than the expected bytes only when the stream ends first, and upload treats
     * that as an error.
     */
    private fun readFully(input: BufferedInputStream, buffer: ByteArray, expected: Int): Int {
        var offset = 0
        while (offset < expected) {
            val read = input.read(buffer, offset, expected - offset)
            if (read < 0) break
            if (read == 0) continue
            offset += read
        }
        return offset
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64 characters
     * that match the lowercase comparison in upload.
     */
    private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") {
        "%02x".format(Locale.US, it.toInt() and 0xff)
    }

    /**
     * Endpoints for the five server calls: status uses GET and the rest use POST.
     */
    private companion object {
        const val INIT_URL = "https://mission-archive.example/api/v1/mission-archive/init.php"
        const val CHUNK_URL = "https://mission-archive.example/api/v1/mission-archive/chunk.php"
        const val COMPLETE_URL = "https://mission-archive.example/api/v1/mission-archive/complete.php"
        const val STATUS_URL = "https://mission-archive.example/api/v1/mission-archive/status.php"
        const val CANCEL_URL = "https://mission-archive.example/api/v1/mission-archive/cancel.php"
    }
}
