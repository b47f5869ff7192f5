// Stand-in: replaces the app's three outside servers (app-update.example, status-lookup.example,
// mission-archive.example) with one local HTTPS server on 127.0.0.1:443 for tests and local runs.
// The build maps the host names to 127.0.0.1 (jdk.net.hosts.file) and supplies the self-signed
// certificate (javax.net.ssl.keyStore / trustStore), so the app's URLs stay unchanged.
package lv.sybevex.poleinspection.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import org.json.JSONException
import org.json.JSONObject

object LocalServers {
    // Settings live in system properties and the running server in the JVM's property table:
    // Robolectric loads test classes once per sandbox, but port 443 exists once per JVM.
    private const val KEY = "lv.sybevex.servers."

    /** Starts the server unless this JVM already runs it. */
    @Synchronized
    fun start() {
        if (System.getProperties()[KEY + "server"] != null) return
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        // The default context holds the build's key pair (javax.net.ssl.keyStore).
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.executor = Executors.newCachedThreadPool { Thread(it, "local-servers").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { route(it) } }
        server.start()
        System.getProperties()[KEY + "server"] = server
        // One handshake now: the JVM's first TLS handshake takes about a second here, close to the
        // status lookup's 1.8 s read timeout.
        SSLContext.getDefault().socketFactory.createSocket("127.0.0.1", 443).use { (it as SSLSocket).startHandshake() }
    }

    @Synchronized
    fun stop() {
        (System.getProperties().remove(KEY + "server") as HttpServer?)?.stop(0)
    }

    /**
     * Publishes [file] as the update: the manifest's size and SHA-256 are taken now, the file is
     * read again on each download, so changing it afterwards makes the download fail its checks.
     */
    fun setApk(file: File, versionCode: Long, versionName: String) {
        setting("apk", file.absolutePath)
        setting("apk.versionCode", versionCode.toString())
        setting("apk.versionName", versionName)
        setting("apk.size", file.length().toString())
        setting("apk.sha256", sha256Hex(file.readBytes()))
    }

    /** CSV with header object_id,dataset,to_id,status,photo_count; read on each request. */
    var polesFile: File
        get() = File(setting("poles") ?: "stubs/servers/poles.csv")
        set(value) = setting("poles", value.path)

    /** Uploads are kept as <archiveDir>/<upload_uuid>/<archive_filename> (chunks in .../chunks/). */
    var archiveDir: File
        get() = File(setting("archive") ?: "target/servers/mission-archive")
        set(value) = setting("archive", value.path)

    /** Archives assembled and checked by complete.php. */
    fun archivedFiles(): List<File> =
        archiveDir.listFiles().orEmpty().flatMap { it.listFiles { f -> f.isFile }.orEmpty().toList() }

    internal fun setting(name: String): String? = System.getProperty(KEY + name)

    private fun setting(name: String, value: String) {
        System.setProperty(KEY + name, value)
    }

    private fun route(exchange: HttpExchange) {
        try {
            when (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase(Locale.ROOT)) {
                "app-update.example" -> AppUpdateServer.handle(exchange)
                "status-lookup.example" -> StatusLookupServer.handle(exchange)
                "mission-archive.example" -> MissionArchiveServer.handle(exchange)
                else -> throw HttpError(404, "Nezināms serveris.")
            }
        } catch (error: HttpError) {
            exchange.fail(error.code, error.message.orEmpty())
        } catch (error: IllegalArgumentException) {
            exchange.fail(400, error.message.orEmpty())
        } catch (error: JSONException) {
            exchange.fail(400, "Nederīgs JSON: ${error.message}")
        }
    }
}

/** Ends a request with this HTTP status and {"ok":false,"error":{"message":…}}. */
internal class HttpError(val code: Int, message: String) : Exception(message)

internal fun HttpExchange.requireMethod(method: String) {
    if (requestMethod != method) throw HttpError(405, "Atļauts tikai $method.")
}

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

internal fun HttpExchange.reply(code: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}

internal fun HttpExchange.fail(code: Int, message: String) =
    reply(code, JSONObject().put("ok", false).put("error", JSONObject().put("message", message)))

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
