// Stand-in: replaces the mission archive server (mission-archive.example) that
// MissionArchiveApiClient uploads ZIPs to in chunks; archives land under LocalServers.archiveDir.
package lv.sybevex.poleinspection.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object MissionArchiveServer {
    // The server decides the chunk size; 1 MiB (the client's minimum) keeps multi-chunk uploads small.
    private const val CHUNK_SIZE = 1 shl 20
    private val HEX64 = Regex("[0-9a-f]{64}")

    private class Upload(
        val uuid: String,
        val clientUploadId: String,
        val filename: String,
        val size: Long,
        val sha256: String
    ) {
        val totalChunks = ((size + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt()
        val received = sortedSetOf<Int>()
        var status = "receiving"
        val dir get() = File(LocalServers.archiveDir, uuid)
        fun chunkFile(index: Int) = File(dir, "chunks/$index")
        fun chunkLength(index: Int) = if (index == totalChunks - 1) size - index.toLong() * CHUNK_SIZE else CHUNK_SIZE.toLong()
    }

    private val uploads = mutableMapOf<String, Upload>()

    @Synchronized
    fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-SYBEVEX-MISSION-KEY").isNullOrBlank()) {
            throw HttpError(401, "Nav derīgas misiju servera API atslēgas.")
        }
        when (exchange.requestURI.path.removePrefix("/api/v1/mission-archive/")) {
            "init.php" -> init(exchange)
            "status.php" -> {
                exchange.requireMethod("GET")
                exchange.reply(200, reply(find(exchange.query()["upload_uuid"])))
            }
            "chunk.php" -> chunk(exchange)
            "complete.php" -> complete(exchange)
            "cancel.php" -> {
                exchange.requireMethod("POST")
                val upload = find(JSONObject(body(exchange)).optString("upload_uuid"))
                if (upload.status == "archived") throw HttpError(409, "Arhivētu ZIP nevar atcelt.")
                upload.status = "cancelled"
                upload.received.clear()
                upload.dir.deleteRecursively()
                exchange.reply(200, reply(upload))
            }
            else -> throw HttpError(404, "Nav atrasts.")
        }
    }

    private fun init(exchange: HttpExchange) {
        exchange.requireMethod("POST")
        val json = JSONObject(body(exchange))
        val clientUploadId = json.optString("client_upload_id")
        // client_upload_id is the idempotency key: a repeated init gets the same upload back.
        uploads.values.firstOrNull { clientUploadId.isNotBlank() && it.clientUploadId == clientUploadId }?.let {
            return exchange.reply(200, reply(it))
        }
        val filename = File(json.optString("archive_filename")).name
        val size = json.optLong("archive_size_bytes", 0L)
        val sha256 = json.optString("archive_sha256").lowercase()
        require(filename.isNotBlank()) { "Nav norādīts archive_filename." }
        require(size > 0) { "Nederīgs archive_size_bytes." }
        require(sha256.matches(HEX64)) { "Nederīgs archive_sha256." }
        val upload = Upload(UUID.randomUUID().toString(), clientUploadId, filename, size, sha256)
        uploads[upload.uuid] = upload
        exchange.reply(200, reply(upload))
    }

    private fun chunk(exchange: HttpExchange) {
        exchange.requireMethod("POST")
        val query = exchange.query()
        val upload = find(query["upload_uuid"])
        if (upload.status != "receiving") throw HttpError(409, "Augšupielāde nepieņem daļas: ${upload.status}.")
        val index = query["chunk_index"]?.toIntOrNull() ?: -1
        require(index in 0 until upload.totalChunks) { "Nederīgs chunk_index." }
        val bytes = exchange.requestBody.readBytes()
        require(bytes.size.toLong() == upload.chunkLength(index)) { "ZIP daļas $index izmērs neatbilst." }
        require(sha256Hex(bytes).equals(query["chunk_sha256"], ignoreCase = true)) { "ZIP daļas $index SHA-256 neatbilst." }
        upload.chunkFile(index).apply { parentFile.mkdirs() }.writeBytes(bytes)
        upload.received += index
        exchange.reply(200, reply(upload))
    }

    private fun complete(exchange: HttpExchange) {
        exchange.requireMethod("POST")
        val upload = find(JSONObject(body(exchange)).optString("upload_uuid"))
        if (upload.status == "receiving") {
            if (upload.received.size < upload.totalChunks) {
                throw HttpError(409, "Serverī ir ${upload.received.size}/${upload.totalChunks} ZIP daļas.")
            }
            val archive = File(upload.dir, upload.filename)
            archive.outputStream().use { out ->
                for (index in 0 until upload.totalChunks) upload.chunkFile(index).inputStream().use { it.copyTo(out) }
            }
            File(upload.dir, "chunks").deleteRecursively()
            val bytes = archive.readBytes()
            if (bytes.size.toLong() != upload.size || sha256Hex(bytes) != upload.sha256) {
                archive.delete()
                upload.status = "failed"
                throw HttpError(422, "Saliktā ZIP izmērs vai SHA-256 neatbilst.")
            }
            upload.status = "archived"
        }
        if (upload.status != "archived") throw HttpError(409, "Augšupielādi nevar pabeigt: ${upload.status}.")
        // There is no mail server here, so the archive is never mailed.
        exchange.reply(200, reply(upload).put("mail_sent", false))
    }

    private fun find(uuid: String?): Upload =
        uploads[uuid.orEmpty().trim()] ?: throw HttpError(404, "Augšupielāde nav atrasta.")

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun reply(upload: Upload): JSONObject = JSONObject()
        .put("ok", true)
        .put(
            "upload",
            JSONObject()
                .put("upload_uuid", upload.uuid)
                .put("status", upload.status)
                .put("archive_filename", upload.filename)
                .put("expected_size_bytes", upload.size)
                .put("expected_sha256", upload.sha256)
                .put("chunk_size_bytes", CHUNK_SIZE)
                .put("total_chunks", upload.totalChunks)
                .put("mail_status", if (upload.status == "archived") "not_sent" else "pending")
        )
        .put("received_chunk_indexes", JSONArray(upload.received.toList()))
}
