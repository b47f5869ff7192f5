/*
 * Checks a JSON update manifest over HTTPS, shows the result inside a startup safety-reminder
 * dialog, and on request downloads, verifies and hands a new APK to the Android package installer.
 * Control runs from showStartupDialog through fetchRemoteVersion on the IO dispatcher, then back
 * on the main thread through showUpdateConfirmation, downloadAndInstall, downloadApk and
 * requestApkInstallation. The canStartUpdate callback gates both the confirmation and the
 * download, so no download begins while it returns false. The only mutable state is
 * pendingInstallApk, which is set when install permission is missing and consumed by onResume. For
 * that reason the host activity must forward its own onResume here, or the install never continues
 * after the settings screen.
 */
package lv.sybevex.poleinspection.update

import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * updateManifestUrl must parse as an https URL or every version check fails, and canStartUpdate is
 * asked afresh each time an update could start rather than once at construction.
 */
internal class AppUpdateManager(
    private val activity: AppCompatActivity,
    private val updateManifestUrl: String,
    private val canStartUpdate: () -> Boolean,
) {

    /**
     * A downloaded and verified APK that is waiting for the user to allow installs from this app;
     * null when nothing is waiting.
     */
    private var pendingInstallApk: File? = null

    /**
     * Shows the non-cancelable dialog at once with only the local version and a "checking" note,
     * then fills in the server result asynchronously once the dialog is on screen.
     */
    fun showStartupDialog() {
        val installedName = installedVersionName()
        val installedCode = installedVersionCode()

        val dialog = AlertDialog.Builder(activity)
            .setTitle("SYBEVEX POLE INSPECTION v$installedName")
            .setMessage(
                buildStartupMessage(
                    versionStatus = "Šajā pultī instalēta: v$installedName\nPārbaudām servera versiju...",
                )
            )
            .setPositiveButton("OK — TURPINĀT", null)
            .setNeutralButton("ATJAUNOT", null)
            .setCancelable(false)
            .create()

        dialog.setOnShowListener {
            // The dialog takes 94 % of the screen width, so 1080 px gives 1015 px after the float
            // is truncated.
            val dialogWidth = (activity.resources.displayMetrics.widthPixels * 0.94f).toInt()
            dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

            dialog.findViewById<TextView>(android.R.id.message)?.apply {
                textSize = 15f
                setLineSpacing(0f, 1.0f)
            }

            val updateButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            // The update button stays hidden until the fetch proves that a newer version exists.
            updateButton.visibility = View.GONE

            // The coroutine belongs to the activity lifecycle, so it is cancelled if the activity
            // is destroyed before the fetch ends.
            activity.lifecycleScope.launch {
                val remoteResult = fetchRemoteVersion()
                // On failure the text is replaced only while the dialog is still open, because the
                // user may already have pressed OK and continued with the installed version.
                val remote = remoteResult.getOrElse { error ->
                    if (!dialog.isShowing) return@launch

                    dialog.setMessage(
                        buildStartupMessage(
                            versionStatus = buildString {
                                append("Instalēta: v$installedName\n")
                                append("Servera versiju neizdevās pārbaudīt.\n")
                                append("Darbu var turpināt ar instalēto versiju.\n\n")
                                append("Kļūda: ${error.message ?: "nav interneta savienojuma"}")
                            }
                        )
                    )
                    updateButton.visibility = View.GONE
                    return@launch
                }

                // Only version codes are compared, never names, so installed 41 against remote 42
                // means an update is available. If installedVersionCode failed it returned 0, and
                // then any positive remote code counts as newer.
                val updateAvailable = remote.versionCode > installedCode
                // If the user closed the dialog before the fetch ended, an available update opens
                // the confirmation dialog directly, and an up-to-date result shows nothing.
                if (!dialog.isShowing) {
                    if (updateAvailable) showUpdateConfirmation(remote)
                    return@launch
                }

                if (updateAvailable) {
                    dialog.setMessage(
                        buildStartupMessage(
                            versionStatus = buildUpdateAvailableText(
                                buildString {
                                    append("Šajā pultī instalēta: v$installedName\n")
                                    append("Serverī pieejama: v${remote.versionName}\n")
                                    remote.publishedAt?.let { append("Publicēta: $it\n") }
                                    if (remote.mandatory) {
                                        append("UZMANĪBU: pieejams obligāts atjauninājums.")
                                    } else {
                                        append("PIEEJAMA JAUNA PROGRAMMAS VERSIJA.")
                                    }
                                    if (remote.notes.isNotEmpty()) {
                                        append("\n\nIzmaiņas:\n")
                                        append(remote.notes.joinToString("\n") { "• $it" })
                                    }
                                }
                            )
                        )
                    )
                    updateButton.visibility = View.VISIBLE
                    updateButton.text = "ATJAUNOT UZ v${remote.versionName}"
                    // Setting the button's own listener replaces the dialog's default
                    // dismiss-on-click, which is why the dialog is dismissed explicitly here.
                    updateButton.setOnClickListener {
                        dialog.dismiss()
                        showUpdateConfirmation(remote)
                    }
                } else {
                    dialog.setMessage(
                        buildStartupMessage(
                            versionStatus = buildString {
                                append("Šajā pultī instalēta: v$installedName\n")
                                append("Serverī pieejama: v${remote.versionName}\n")
                                append("Programma ir aktuāla.")
                            }
                        )
                    )
                    updateButton.visibility = View.GONE
                }
            }
        }

        dialog.show()
    }

    /**
     * Acts only when an APK is pending and the permission is now granted. The pending file is
     * cleared first, so a second resume cannot open the installer twice. Without the permission
     * the file stays pending for the next resume, and if the file has vanished from the cache it
     * is dropped without a message.
     */
    fun onResume() {
        val apk = pendingInstallApk ?: return
        if (activity.packageManager.canRequestPackageInstalls()) {
            pendingInstallApk = null
            if (apk.exists()) startAndroidInstaller(apk)
        }
    }

    /**
     * Puts the fixed safety list first and the version section last; SpannableStringBuilder keeps
     * any spans that versionStatus carries, such as the red text from buildUpdateAvailableText.
     */
    private fun buildStartupMessage(versionStatus: CharSequence): CharSequence {
        return SpannableStringBuilder().apply {
            append("DROŠĪBAS ATGĀDINĀJUMS\n\n")
            append("• Atveriet DJI Pilot 3 un atstājiet to darbībā fonā.\n")
            append("• Vienmēr pārbaudiet RTK statusu un drona ALT.\n")
            append("• Pārbaudiet plānoto augstumu virs staba.\n")
            append("• Vērojiet dronu, apkārtni, cilvēkus un šķēršļus.\n")
            append("• Esiet gatavs nospiest PAUZE / STOP un pārņemt vadību.\n")
            append("• Automātiskā vadība neaizstāj pilota atbildību.")
            append("\n\nVERSIJA\n\n")
            append(versionStatus)
        }
    }

    /**
     * Both spans run from 0 to length, so the whole status text is red and bold.
     */
    private fun buildUpdateAvailableText(text: String): CharSequence {
        return SpannableString(text).apply {
            setSpan(ForegroundColorSpan(Color.rgb(220, 30, 30)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Shows a blocked notice instead of the confirmation when canStartUpdate returns false;
     * otherwise the download starts only from the positive button.
     */
    private fun showUpdateConfirmation(remote: RemoteVersion) {
        if (!canStartUpdate()) {
            AlertDialog.Builder(activity)
                .setTitle("Atjaunināšana bloķēta")
                .setMessage(
                    "Pašlaik darbojas inspekcijas misija.\n\n" +
                        "Atjaunināšanu drīkst sākt tikai pēc misijas pabeigšanas un tad, kad drons ir droši uz zemes."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }

        AlertDialog.Builder(activity)
            .setTitle("Pieejams atjauninājums")
            .setMessage(
                buildString {
                    append("Instalēta versija: v${installedVersionName()}\n")
                    append("Jaunā versija: v${remote.versionName}")
                    if (remote.notes.isNotEmpty()) {
                        append("\n\nIzmaiņas:\n")
                        append(remote.notes.joinToString("\n") { "• $it" })
                    }
                    append("\n\nAtjaunināšanu veic tikai tad, kad drons ir uz zemes.")
                    append("\n\nLejupielādēt jauno versiju?")
                }
            )
            .setPositiveButton("LEJUPIELĀDĒT") { dialog, _ ->
                dialog.dismiss()
                downloadAndInstall(remote)
            }
            .setNegativeButton("VĒLĀK", null)
            .show()
    }

    private fun downloadAndInstall(remote: RemoteVersion) {
        // Checked again because the mission state can change between opening the confirmation and
        // pressing download.
        if (!canStartUpdate()) return

        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("Programmas atjauninājums")
            .setMessage("Sākam lejupielādi...")
            .setCancelable(false)
            .create()
            .also { it.show() }

        activity.lifecycleScope.launch {
            // downloadApk calls onProgress on the main dispatcher, so the callback may update the
            // dialog directly. A null value means the total size is unknown.
            val downloadResult = downloadApk(remote) { progress ->
                progressDialog.setMessage(
                    if (progress == null) {
                        "Lejupielādējam v${remote.versionName}..."
                    } else {
                        "Lejupielādējam v${remote.versionName}: $progress%"
                    }
                )
            }
            // The progress dialog closes on both success and failure before the result is handled.
            progressDialog.dismiss()

            downloadResult
                .onSuccess(::requestApkInstallation)
                .onFailure { error ->
                    AlertDialog.Builder(activity)
                        .setTitle("Atjaunināšanas kļūda")
                        .setMessage(error.message ?: "APK neizdevās lejupielādēt.")
                        .setPositiveButton("OK", null)
                        .show()
                }
        }
    }

    /**
     * Runs on the IO dispatcher. Every exception, including failed require checks and a
     * JSONException for a missing key, becomes a failed Result whose message the startup dialog
     * shows.
     */
    private suspend fun fetchRemoteVersion(): Result<RemoteVersion> = withContext(Dispatchers.IO) {
        runCatching {
            var connection: HttpsURLConnection? = null
            try {
                val url = URL(updateManifestUrl)
                // The scheme is checked before any connection is opened.
                require(url.protocol.equals("https", true)) {
                    "Versijas pārbaudei obligāti jāizmanto HTTPS."
                }

                connection = (url.openConnection() as HttpsURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                }

                // Reading responseCode is what sends the request; only 2xx codes continue.
                val responseCode = connection.responseCode
                require(responseCode in 200..299) {
                    "Versijas serveris atbildēja ar HTTP $responseCode."
                }

                val json = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(json).run {
                    // A manifest without schemaVersion is treated as schema 1; any other value is
                    // rejected.
                    val schemaVersion = optInt("schemaVersion", 1)
                    require(schemaVersion == 1) { "Neatbalstīta update JSON shēma: $schemaVersion" }

                    // A manifest built for another application id is rejected, so the device never
                    // downloads an APK for a different package.
                    val packageName = getString("packageName").trim()
                    require(packageName == activity.packageName) {
                        "Servera packageName neatbilst lietotnei: $packageName"
                    }

                    // "notes" may be either a JSON array or a single string
                    val notes = buildList {
                        val structuredNotes = optJSONArray("notes")
                        if (structuredNotes != null) {
                            for (index in 0 until structuredNotes.length()) {
                                // Blank array entries are skipped, so a list of empty strings
                                // yields no notes and no changes section.
                                structuredNotes.optString(index).trim().takeIf { it.isNotBlank() }?.let { add(it) }
                            }
                        } else {
                            optString("notes").trim().takeIf { it.isNotBlank() }?.let { add(it) }
                        }
                    }

                    // This string prefix check runs at parse time; downloadApk checks the parsed
                    // URL scheme again before connecting.
                    val apkUrl = getString("apkUrl").also { apkAddress ->
                        require(apkAddress.startsWith("https://", true)) { "APK adresei jāizmanto HTTPS." }
                    }
                    // Lowercased first so uppercase hex in the manifest still matches; it must be
                    // exactly 64 hex digits, which is 32 bytes.
                    val sha256 = getString("sha256").trim().lowercase(Locale.ROOT)
                    require(sha256.matches(Regex("[0-9a-f]{64}"))) { "Serverī norādītais SHA-256 nav derīgs." }

                    // A missing, zero or negative sizeBytes becomes null, which later skips the
                    // size check; publishedAt is null when absent or blank.
                    RemoteVersion(
                        schemaVersion = schemaVersion,
                        appName = optString("appName", "SYBEVEX Pole Inspection"),
                        packageName = packageName,
                        versionCode = getLong("versionCode"),
                        versionName = getString("versionName"),
                        publishedAt = optString("publishedAt").trim().takeIf { it.isNotBlank() },
                        mandatory = optBoolean("mandatory", false),
                        apkUrl = apkUrl,
                        sizeBytes = optLong("sizeBytes", 0L).takeIf { it > 0L },
                        sha256 = sha256,
                        notes = notes,
                    )
                }
            } finally {
                // The connection is released whether parsing succeeds or throws.
                connection?.disconnect()
            }
        }
    }

    /**
     * Streams into a .part file, checks its size and SHA-256, then copies it to the final name, so
     * a finished .apk file only ever appears after verification.
     */
    private suspend fun downloadApk(
        remote: RemoteVersion,
        onProgress: (Int?) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            var temporaryApk: File? = null
            var connection: HttpsURLConnection? = null
            try {
                val url = URL(remote.apkUrl)
                require(url.protocol.equals("https", true)) {
                    "APK lejupielādei jāizmanto HTTPS."
                }

                connection = (url.openConnection() as HttpsURLConnection).apply {
                    // Timeouts are longer than for the manifest because the body is a whole APK.
                    connectTimeout = 10_000
                    readTimeout = 30_000
                    useCaches = false
                }

                val responseCode = connection.responseCode
                require(responseCode in 200..299) {
                    "APK serveris atbildēja ar HTTP $responseCode."
                }

                val updatesDirectory = File(activity.cacheDir, "updates")
                if (!updatesDirectory.exists()) updatesDirectory.mkdirs()
                // Both names contain the remote versionCode, so a retry of the same version reuses
                // and overwrites the same paths.
                temporaryApk = File(updatesDirectory, "pole-inspection-${remote.versionCode}.apk.part")
                val finalApk = File(updatesDirectory, "pole-inspection-${remote.versionCode}.apk")
                // Leftovers from an earlier attempt at the same version are removed before
                // writing.
                if (temporaryApk.exists()) temporaryApk.delete()
                if (finalApk.exists()) finalApk.delete()

                // This is -1 when the server sends no Content-Length, which selects the
                // unknown-progress branch below.
                val expectedTotalBytes = connection.contentLengthLong
                var downloadedBytes = 0L
                var lastReportedProgress = -1

                connection.inputStream.buffered().use { input ->
                    temporaryApk.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloadedBytes += read

                            // Report progress in 5 % steps, or once as unknown when the length is not known
                            if (expectedTotalBytes > 0L) {
                                // Multiplying before dividing keeps integer precision: 3,100,000
                                // of 12,000,000 bytes gives 310,000,000 / 12,000,000 = 25. The
                                // clamp handles a body longer than the declared length.
                                val progress = ((downloadedBytes * 100L) / expectedTotalBytes)
                                    .toInt()
                                    .coerceIn(0, 100)
                                // Since lastReportedProgress starts at -1, the first report fires
                                // at 4 % or more, and later ones fire at least 5 points after the
                                // last one reported, for example 4, 9, 14, and always at 100.
                                if (progress >= lastReportedProgress + 5 || progress == 100) {
                                    lastReportedProgress = progress
                                    // Each report briefly suspends the read loop while the
                                    // callback runs on the main thread.
                                    withContext(Dispatchers.Main) {
                                        onProgress(progress)
                                    }
                                }
                            } else if (lastReportedProgress == -1) {
                                lastReportedProgress = 0
                                withContext(Dispatchers.Main) {
                                    onProgress(null)
                                }
                            }
                        }
                        output.flush()
                    }
                }

                // Runs only when the manifest gave a positive size; the .part file is already
                // closed here, so its length is final.
                remote.sizeBytes?.let { expectedSize ->
                    require(temporaryApk.length() == expectedSize) {
                        "APK izmērs neatbilst servera datiem.\n" +
                            "Sagaidīts: $expectedSize bytes\nSaņemts: ${temporaryApk.length()} bytes"
                    }
                }

                val actualSha256 = temporaryApk.sha256Hex()
                require(actualSha256.equals(remote.sha256, ignoreCase = true)) {
                    "APK SHA-256 pārbaude neizdevās.\nFails netiks instalēts."
                }

                // The file is copied and then deleted rather than renamed; a failure here still
                // reaches the catch below.
                temporaryApk.copyTo(finalApk, overwrite = true)
                temporaryApk.delete()
                finalApk
            } catch (error: Throwable) {
                temporaryApk?.delete()
                throw error
            } finally {
                connection?.disconnect()
            }
        }
    }

    private fun requestApkInstallation(apkFile: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Stored before the dialog so that onResume can start the install once the user
            // returns from settings with the permission granted.
            pendingInstallApk = apkFile
            AlertDialog.Builder(activity)
                .setTitle("Nepieciešama instalēšanas atļauja")
                .setMessage(
                    "Lai instalētu atjauninājumu, Android iestatījumos atļauj šai lietotnei instalēt programmas no šī avota.\n\n" +
                        "Pēc atļaujas ieslēgšanas atgriezies programmā."
                )
                .setPositiveButton("ATVĒRT IESTATĪJUMUS") { dialog, _ ->
                    dialog.dismiss()
                    // startActivity can throw if no activity handles the settings intent; then
                    // nothing stays pending and an error is shown.
                    runCatching {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"),
                            )
                        )
                    }.onFailure { error ->
                        pendingInstallApk = null
                        showInstallationError(
                            "Neizdevās atvērt instalēšanas atļauju iestatījumus: ${error.message}"
                        )
                    }
                }
                .setNegativeButton("ATCELT") { dialog, _ ->
                    pendingInstallApk = null
                    dialog.dismiss()
                }
                .show()
            return
        }

        startAndroidInstaller(apkFile)
    }

    /**
     * The content URI uses the authority "<packageName>.fileprovider". FileProvider throws if no
     * provider with that authority covers the cache updates directory, and that ends in the error
     * dialog.
     */
    private fun startAndroidInstaller(apkFile: File) {
        runCatching {
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile,
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The clip data together with the read-grant flag gives the installer read access
                // to this content URI.
                clipData = ClipData.newRawUri("SYBEVEX update", apkUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(installIntent)
        }.onFailure { error ->
            showInstallationError(
                "Android instalatoru neizdevās atvērt: ${error.message ?: error.javaClass.simpleName}"
            )
        }
    }

    private fun showInstallationError(message: String) {
        AlertDialog.Builder(activity)
            .setTitle("Instalēšanas kļūda")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
    /**
     * Reads the file in 64 KiB chunks, so the APK is never held in memory whole, and returns 64
     * lowercase hex digits for the 32-byte digest.
     */
    private fun File.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff turns a signed byte such as -1 into 255, which formats as "ff" rather
        // than a negative number.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Falls back to the same placeholder text whether the lookup throws or the version name is
     * null.
     */
    private fun installedVersionName(): String {
        return runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "nezināma"
        }.getOrDefault("nezināma")
    }

    /**
     * Uses longVersionCode from API 28 and the older int field below it; 0 is returned if the
     * lookup fails.
     */
    private fun installedVersionCode(): Long {
        return runCatching {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        }.getOrDefault(0L)
    }
    /**
     * Holds one parsed and validated manifest; sha256 is already lowercase hex, and a null
     * sizeBytes means the download size is not checked.
     */
    private data class RemoteVersion(
        val schemaVersion: Int,
        val appName: String,
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val publishedAt: String?,
        val mandatory: Boolean,
        val apkUrl: String,
        val sizeBytes: Long?,
        val sha256: String,
        val notes: List<String>,
    )

    private companion object {
        /**
         * The same 64 KiB size serves both the download loop and the hashing loop.
         */
        const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
    }
}
