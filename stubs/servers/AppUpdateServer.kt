// Stand-in: replaces the app update server (app-update.example) that AppUpdateManager asks for
// update.json and the APK; the manifest describes the file LocalServers.setApk published.
package lv.sybevex.poleinspection.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal object AppUpdateServer {
    private const val BASE = "/api/v1/pole-inspection/"

    fun handle(exchange: HttpExchange) {
        exchange.requireMethod("GET")
        val path = exchange.requestURI.path
        val versionCode = LocalServers.setting("apk.versionCode") ?: throw HttpError(404, "Nav publicētas versijas.")
        val apkName = "pole-inspection-$versionCode.apk"
        when (path) {
            BASE + "update.json" -> exchange.reply(
                200,
                JSONObject()
                    .put("schemaVersion", 1)
                    .put("packageName", "lv.sybevex.poleinspection")
                    .put("appName", "SYBEVEX Pole Inspection")
                    .put("versionCode", versionCode.toLong())
                    .put("versionName", LocalServers.setting("apk.versionName"))
                    .put("apkUrl", "https://app-update.example$BASE$apkName")
                    .put("sha256", LocalServers.setting("apk.sha256"))
                    .put("sizeBytes", LocalServers.setting("apk.size")!!.toLong())
                    .put("mandatory", false)
                    .put("notes", JSONArray().put("Lokālā testa versija."))
            )
            BASE + apkName -> {
                val file = File(LocalServers.setting("apk")!!)
                if (!file.isFile) throw HttpError(404, "APK nav atrasts.")
                exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            else -> throw HttpError(404, "Nav atrasts: $path")
        }
    }
}
