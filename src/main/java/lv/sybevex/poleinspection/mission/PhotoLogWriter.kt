/*
 * Keeps a per-mission CSV log of photos and appends one row per capture to photo_log.csv inside a
 * folder named mission_ plus a timestamp. startMissionIfNeeded finds or creates that folder and
 * log, and every public method goes through it, so callers need no setup call first. Before each
 * append, the photo number is read again from the last numbered line of the file instead of being
 * counted in memory, so it always follows what the file holds. The header is written on first use,
 * and an older header with fewer columns is widened by padding the existing rows with empty
 * fields.
 */
package lv.sybevex.poleinspection.mission

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import lv.sybevex.poleinspection.model.Pole

/**
 * CSV PHOTO LOG WRITER
 *
 * Writes one CSV row per photo into photo_log.csv inside the current
 * mission_YYYYMMDD_HHMMSS folder, creating the folder when needed.
 */
class PhotoLogWriter(private val context: Context) {

    /**
     * Cached mission folder. It is null until the first call and is checked on disk each time, so
     * a deleted folder leads to a new mission.
     */
    private var missionFolder: File? = null
    private var logFile: File? = null
    /**
     * Last order number taken from the log file. It is always refreshed from the file and never
     * only incremented.
     */
    private var photoOrder = 0

    /**
     * Reuses the cached folder while it still exists as a directory, and recreates photo_log.csv
     * inside it if the log was removed. Otherwise it starts a new mission folder stamped with the
     * current local time.
     */
    fun startMissionIfNeeded(): File {
        val currentFolder = missionFolder
        if (currentFolder != null && currentFolder.exists() && currentFolder.isDirectory) {
            val currentLogFile = logFile
            if (currentLogFile != null && currentLogFile.exists()) {
                // For an existing log only the counter is refreshed here. The header is checked
                // and migrated in logPhoto.
                photoOrder = readLastOrder(currentLogFile)
                return currentFolder
            }

            val newLogFile = File(currentFolder, "photo_log.csv")
            ensureLogFileExists(newLogFile)
            logFile = newLogFile
            photoOrder = readLastOrder(newLogFile)
            return currentFolder
        }

        // The stamp has one-second resolution. A mission started within the same second as the
        // previous one gets the same folder name, and because an existing folder is kept, it
        // continues that folder's log.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val root = getBestExportRoot()
        if (!root.exists()) {
            root.mkdirs()
        }
        val folder = File(root, "mission_$timestamp")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        val newLogFile = File(folder, "photo_log.csv")
        ensureLogFileExists(newLogFile)

        missionFolder = folder
        logFile = newLogFile
        photoOrder = readLastOrder(newLogFile)

        return folder
    }

    /**
     * Clearing the cached folder keeps startMissionIfNeeded from reusing it, so a new timestamped
     * folder is created.
     */
    fun resetToNewMission(): File {
        missionFolder = null
        logFile = null
        photoOrder = 0
        return startMissionIfNeeded()
    }

    fun currentMissionFolderPath(): String {
        // Calling this creates a mission folder and log if none is active yet.
        return startMissionIfNeeded().absolutePath
    }

    fun logPhoto(
        pole: Pole?,
        source: String,
        routePoint: String?,
        plannedRelativePath: String,
        timestampMs: Long = System.currentTimeMillis(),
        extra: PhotoLogExtra = PhotoLogExtra()
    ): Int {
        val folder = startMissionIfNeeded()
        // The log path is rebuilt from the folder, and the header check runs before every append,
        // so a deleted or older-format log is fixed before the row is written.
        val currentLogFile = File(folder, "photo_log.csv")
        ensureLogFileExists(currentLogFile)
        logFile = currentLogFile
        // Next number is the last order plus one. A log whose last row starts with "7," gives 8,
        // and a log holding only the header gives 1.
        photoOrder = readLastOrder(currentLogFile) + 1

        val droneState = extra.droneState
        val poleHeightMeasurement = extra.poleHeightMeasurement

        // Field order must match the header in ensureLogFileExists exactly, or values land under
        // the wrong columns. Text values are quoted. Numbers and nulls are written unquoted, and
        // nulls become empty. yawDeg falls back to the drone state's yaw when extra has none.
        val row = listOf(
            photoOrder.toString(),
            timestampMs.toString(),
            csv(pole?.id),
            csv(pole?.dataset),
            csv(pole?.toId),
            csv(source),
            csv(routePoint),
            csv(plannedRelativePath),
            csv(extra.camera ?: "unknown"),
            csv(extra.lens ?: "unknown"),
            csv(extra.zoom),
            csv(extra.focusMode),
            number(extra.focusDistanceM),
            number(extra.measuredPoleDistanceM),
            number(extra.gimbalPitchDeg),
            number(extra.yawDeg ?: droneState?.yawDeg),
            number(droneState?.position?.lat),
            number(droneState?.position?.lon),
            number(droneState?.position?.altM),
            csv(droneState?.rtkStatus?.name),
            number(poleHeightMeasurement?.poleTopAltRelativeM),
            number(poleHeightMeasurement?.groundAltRelativeM),
            number(poleHeightMeasurement?.poleHeightM),
            csv(poleHeightMeasurement?.source),
            number(poleHeightMeasurement?.droneAltRelativeM),
            poleHeightMeasurement?.timestampMs?.toString().orEmpty(),
            csv(extra.plannedCamera),
            csv(extra.plannedLens),
            csv(extra.plannedZoom),
            number(extra.plannedFocusDistanceM),
            number(extra.plannedGimbalPitchDeg),
            number(extra.plannedYawDeg),
            number(extra.plannedPosition?.lat),
            number(extra.plannedPosition?.lon),
            number(extra.plannedPosition?.altM),
            number(extra.lockedPosition?.lat),
            number(extra.lockedPosition?.lon),
            number(extra.lockedPosition?.altM),
            number(extra.horizontalTargetDistanceM),
            number(extra.verticalDownM),
            csv(extra.frameConstraint),
            csv(extra.shotType),
            csv(extra.stationId),
            extra.reusedArrivalLock?.toString().orEmpty(),
            number(extra.arrivalHorizontalToleranceM),
            number(extra.arrivalVerticalToleranceM),
            number(extra.actualFrameWidthM),
            number(extra.actualFrameHeightM),
            number(extra.horizontalPositionErrorM),
            number(extra.verticalPositionErrorM),
            csv(extra.positionMode),
            number(extra.reportedHorizontalAccuracyM),
            csv(extra.captureMode),
            csv(extra.waypointStatus)
        ).joinToString(",")

        // appendText opens, writes and closes the file for each row. The returned order is the
        // number written in this row.
        currentLogFile.appendText(row + "\n")
        return photoOrder
    }

    /**
     * Prefers a shared Documents subfolder and tests it by writing and deleting a small file. Any
     * failure, such as missing storage permission, falls back to the app's own external files
     * directory.
     */
    private fun getBestExportRoot(): File {
        val documentsRoot = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "SYBEVEX_PoleInspectionExports"
        )
        return try {
            if (!documentsRoot.exists()) {
                documentsRoot.mkdirs()
            }
            val testFile = File(documentsRoot, ".write_test")
            testFile.writeText("ok")
            testFile.delete()
            documentsRoot
        } catch (_: Throwable) {
            File(context.getExternalFilesDir(null), "PoleInspectionExports")
        }
    }

    private fun ensureLogFileExists(file: File) {
        file.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        val header = "order,timestampMs,poleId,dataset,toId,source,routePoint,plannedRelativePath,camera,lens,zoom,focusMode,focusDistanceM,measuredPoleDistanceM,gimbalPitchDeg,yawDeg,droneLat,droneLon,droneAltM,rtkStatus,poleTopAltRelativeM,groundAltRelativeM,poleHeightM,poleHeightSource,poleHeightMeasurementDroneAltM,poleHeightMeasurementTimestampMs,plannedCamera,plannedLens,plannedZoom,plannedFocusDistanceM,plannedGimbalPitchDeg,plannedYawDeg,plannedDroneLat,plannedDroneLon,plannedDroneAltM,lockedDroneLat,lockedDroneLon,lockedDroneAltM,actualHorizontalTargetDistanceM,actualVerticalDownM,frameConstraint,shotType,stationId,reusedArrivalLock,arrivalHorizontalToleranceM,arrivalVerticalToleranceM,actualFrameWidthM,actualFrameHeightM,horizontalPositionErrorM,verticalPositionErrorM,positionMode,reportedHorizontalAccuracyM,captureMode,waypointStatus"
        // A missing or empty file gets only the header.
        if (!file.exists() || file.length() == 0L) {
            file.writeText(header + "\n")
            return
        }

        val lines = file.readLines()
        val existingHeader = lines.firstOrNull().orEmpty()
        // A first line that does not start with "order," is left alone, as is a header that
        // already matches.
        if (!existingHeader.startsWith("order,")) return
        if (existingHeader == header) return

        // Older logs with fewer columns get the current header and padded rows.
        val oldColumns = existingHeader.split(",").size
        val newColumns = header.split(",").size
        // The header is only ever widened: one with as many or more columns is kept. For example,
        // a 50-column header against the current 54 gives every non-blank row 4 trailing commas.
        // Blank lines are dropped when the file is rewritten.
        if (oldColumns >= newColumns) return

        val extraColumns = newColumns - oldColumns
        val migrated = StringBuilder()
        migrated.append(header).append("\n")
        lines.drop(1).forEach { line ->
            if (line.isNotBlank()) {
                migrated.append(line)
                repeat(extraColumns) { migrated.append(",") }
                migrated.append("\n")
            }
        }
        file.writeText(migrated.toString())
    }

    private fun readLastOrder(file: File): Int {
        return try {
            if (!file.exists()) return 0
            // Scans from the end for the last line whose first field is a number, which skips blank
            // lines, header lines and the tails of fields that hold a line break. No such line or a
            // read error yields 0, so the next photo is numbered 1.
            file.readLines()
                .asReversed()
                .firstNotNullOfOrNull { it.substringBefore(",").trim().toIntOrNull() } ?: 0
        } catch (_: Throwable) {
            0
        }
    }

    private fun csv(value: String?): String {
        // Inner quotes are doubled and the value is wrapped in quotes, so commas and quotes in
        // text stay within one field. Null is written as an empty quoted field.
        val safe = (value ?: "").replace("\"", "\"\"")
        return "\"$safe\""
    }

    private fun number(value: Double?): String {
        // Uses Double.toString, so 56.9 becomes "56.9" and very small or large values take
        // exponent form, such as 1.0E-4.
        return value?.toString().orEmpty()
    }
}
