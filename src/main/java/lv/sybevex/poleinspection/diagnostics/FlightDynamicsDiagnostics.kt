package lv.sybevex.poleinspection.diagnostics

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import lv.sybevex.poleinspection.model.GeoPoint

/**
 * Records flight-dynamics telemetry from the gateway's control loops into one folder per session
 * and zips the latest session for export. Folder names start with the start time, so name order
 * is time order.
 */
class FlightDynamicsDiagnostics(context: Context) {
    data class Status(
        val enabled: Boolean,
        val objectId: String?,
        val directory: File?,
        val samples: Long,
        val message: String,
    )

    data class ExportResult(
        val archiveFile: File,
        val sizeBytes: Long,
        val sha256: String,
    )

    // The app's own external files folder, as PhotoLogWriter falls back to; internal storage
    // when external storage is not mounted.
    private val rootDirectory =
        File(context.applicationContext.getExternalFilesDir(null) ?: context.applicationContext.filesDir, ROOT_DIRECTORY_NAME)

    private var objectId: String? = null
    private var sessionDirectory: File? = null
    private var writer: BufferedWriter? = null
    private var startedAtMs = 0L
    private var samples = 0L

    @Synchronized
    fun start(objectId: String): Status {
        // A second start closes the running session first.
        closeSession()
        startedAtMs = System.currentTimeMillis()
        val name = "FD_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(startedAtMs)) +
            "_" + objectId.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").ifBlank { "UNKNOWN" }
        val directory = File(rootDirectory, name)
        directory.mkdirs()
        val file = File(directory, SAMPLES_FILENAME)
        writer = file.bufferedWriter(Charsets.UTF_8).apply { write(HEADER + "\n") }
        this.objectId = objectId
        sessionDirectory = directory
        samples = 0L
        return Status(true, objectId, directory, 0L, "Lidojuma dinamikas diagnostika ieslēgta: ${directory.absolutePath}")
    }

    @Synchronized
    fun stop(): Status {
        val directory = sessionDirectory
        closeSession()
        return Status(false, objectId, directory, samples, "Lidojuma dinamikas diagnostika izslēgta, paraugi: $samples")
    }

    /**
     * One control-loop step: the velocities commanded (virtual stick, up positive), the measured
     * velocity, position, heading and distance to the target. Does nothing while not recording.
     */
    @Synchronized
    fun record(
        phase: String,
        commandNorthMs: Double,
        commandEastMs: Double,
        commandUpMs: Double,
        commandYawRateDegS: Double,
        velocityNorthMs: Double?,
        velocityEastMs: Double?,
        velocityUpMs: Double?,
        position: GeoPoint?,
        yawDeg: Double?,
        targetDistanceM: Double?,
    ) {
        val out = writer ?: return
        val nowMs = System.currentTimeMillis()
        val row = listOf(
            nowMs.toString(),
            (nowMs - startedAtMs).toString(),
            phase.replace(",", " "),
            number(commandNorthMs),
            number(commandEastMs),
            number(commandUpMs),
            number(commandYawRateDegS),
            number(velocityNorthMs),
            number(velocityEastMs),
            number(velocityUpMs),
            number(position?.lat, "%.8f"),
            number(position?.lon, "%.8f"),
            number(position?.altM),
            number(yawDeg),
            number(targetDistanceM),
        ).joinToString(",")
        out.write(row + "\n")
        samples++
    }

    /**
     * Zips the newest session folder next to it. Throws when nothing has been recorded.
     */
    @Synchronized
    fun exportLatest(): ExportResult {
        // Buffered rows of a running session must be on disk before zipping.
        writer?.flush()
        val latest = rootDirectory.listFiles()?.filter { it.isDirectory }
            ?.sortedWith(FlightDynamicsDiagnosticsZipDirectoryComparator())?.lastOrNull()
            ?: throw IllegalStateException("Nav neviena lidojuma dinamikas diagnostikas ieraksta")
        val archive = File(rootDirectory, latest.name + ".zip")
        ZipOutputStream(archive.outputStream().buffered()).use { zip ->
            latest.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { file ->
                zip.putNextEntry(ZipEntry("${latest.name}/${file.name}"))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(archive.readBytes())
        return ExportResult(archive, archive.length(), digest.joinToString("") { String.format(Locale.US, "%02x", it) })
    }

    private fun closeSession() {
        writer?.close()
        writer = null
    }

    private fun number(value: Double?, pattern: String = "%.3f"): String =
        value?.let { String.format(Locale.US, pattern, it) }.orEmpty()

    private companion object {
        const val ROOT_DIRECTORY_NAME = "FlightDynamicsDiagnostics"
        const val SAMPLES_FILENAME = "samples.csv"
        const val HEADER = "timestamp_ms,elapsed_ms,phase,cmd_north_ms,cmd_east_ms,cmd_up_ms,cmd_yaw_rate_deg_s," +
            "vel_north_ms,vel_east_ms,vel_up_ms,latitude,longitude,altitude_m,yaw_deg,target_distance_m"
    }
}
