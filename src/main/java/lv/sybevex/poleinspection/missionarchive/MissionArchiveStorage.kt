/*
 * Builds uploadable ZIP archives from mission folders and keeps a file-based queue of them in
 * app-private storage. Folders come either from scanning two known export roots on local storage
 * or from a document tree the user picks. Both paths produce MissionFolderCandidate values whose
 * file counts and sizes createArchive later uses for its free-space check and progress totals.
 * createArchive writes a manifest plus each folder into a .part file, renames it, hashes it and
 * saves a .job.json sidecar beside it. listPendingJobs, removeCompletedJob and deletePendingJob
 * read and clear that outbox, while hidden local folders are tracked as a string set in shared
 * preferences.
 */
package lv.sybevex.poleinspection.missionarchive

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Does all of its file, preference and content-resolver work on the calling thread; createArchive
 * copies and hashes every selected byte before it returns.
 */
class MissionArchiveStorage(private val context: Context) {
    /**
     * Outbox for finished archives, their .part files and .job.json sidecars; because it sits
     * under filesDir it is private to the app.
     */
    private val outboxDir = File(context.filesDir, "mission_archive_outbox")
    private val preferences = context.getSharedPreferences("mission_archive_ui_state", Context.MODE_PRIVATE)
    /**
     * Preference key of the set of candidate ids the user hid; only findKnownMissionFolders
     * consults it.
     */
    private val hiddenFolderKey = "hidden_folder_ids_v1"

    /**
     * Scans two export roots for subdirectories whose names start with mission_ in any letter
     * case, and turns each one into a candidate through inspectLocalFolder.
     */
    fun findKnownMissionFolders(): List<MissionFolderCandidate> {
        // Insertion order is kept, so the shared Documents root is listed before the app-specific
        // one.
        val roots = LinkedHashSet<File>()

        roots += File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "SYBEVEX_PoleInspectionExports",
        )

        // getExternalFilesDir returns null when shared storage is unavailable, and the second root
        // is then simply absent.
        context.getExternalFilesDir(null)?.let { externalRoot ->
            roots += File(externalRoot, "PoleInspectionExports")
        }

        val hiddenIds = hiddenFolderIds()

        // A missing root or an unreadable listing (listFiles returning null) yields nothing
        // instead of failing, and a folder whose scan throws is dropped. Hidden ids are compared
        // in the same "file:" form that localFolderId builds. The result is ordered newest
        // modification first, with ties ordered by display name descending.
        return roots
            .asSequence()
            .filter { it.exists() && it.isDirectory }
            .flatMap { root -> root.listFiles()?.asSequence() ?: emptySequence() }
            .filter { it.isDirectory && it.name.startsWith("mission_", ignoreCase = true) }
            // Viena un tā pati mape var būt sasniedzama pa vairākiem ceļiem.
            .distinctBy { missionDirectory ->
                runCatching { missionDirectory.canonicalPath }.getOrElse { missionDirectory.absolutePath }
            }
            .filterNot { missionDirectory -> localFolderId(missionDirectory) in hiddenIds }
            .mapNotNull { missionDirectory ->
                runCatching { inspectLocalFolder(missionDirectory) }.getOrNull()
            }
            .sortedWith(
                compareByDescending<MissionFolderCandidate> { it.modifiedAtMs }
                    .thenByDescending { it.displayName },
            )
            .toList()
    }

    /**
     * Builds a candidate for a document tree the user picked. Its id is "uri:" plus the tree URI,
     * and the hidden set is not checked here.
     */
    fun inspectTreeUri(uri: Uri): MissionFolderCandidate {
        // A null tree, like a target that is not a directory, is reported as an
        // IllegalArgumentException with a user-facing message.
        val root = DocumentFile.fromTreeUri(context, uri)
            ?: throw IllegalArgumentException("Izvēlēto mapi nevar atvērt.")
        require(root.exists() && root.isDirectory) { "Izvēlētais resurss nav pieejama mape." }
        val stats = TreeStats()
        // Walks the whole tree recursively; if no node reports a timestamp, modifiedAtMs stays 0.
        scanDocumentTree(root, stats)
        // A blank or missing tree name falls back to a fixed label; an empty tree gets a warning
        // but is still returned.
        return MissionFolderCandidate(
            id = "uri:$uri",
            displayName = root.name?.trim()?.takeIf { it.isNotBlank() } ?: "Izvēlēta mape",
            source = MissionFolderSource.TreeUri(uri),
            fileCount = stats.fileCount,
            totalBytes = stats.totalBytes,
            modifiedAtMs = stats.modifiedAtMs,
            warning = if (stats.fileCount == 0) "Mapē nav failu." else null,
        )
    }

    /**
     * Produces one ZIP in the outbox and a saved job for it. The steps run in this order:
     * free-space check, manifest entry, one top-level directory per folder in list order, rename
     * from .part, size checks, SHA-256 and sidecar. Progress callbacks run synchronously on this
     * thread.
     */
    fun createArchive(
        folders: List<MissionFolderCandidate>,
        metadata: MissionArchiveMetadata,
        progress: (MissionArchiveProgress) -> Unit,
    ): MissionArchiveJob {
        // An empty selection is rejected before any file is touched.
        require(folders.isNotEmpty()) { "Nav izvēlēta neviena mape." }
        progress(MissionArchiveProgress(phase = "prepare", message = "2/4 Pārbauda pults brīvo vietu…"))
        outboxDir.mkdirs()
        check(outboxDir.exists() && outboxDir.isDirectory) { "Neizdevās izveidot pults izsūtīšanas mapi." }

        // Sizes come from the earlier scans, so files that changed since then make this estimate
        // and the progress total differ from what is actually written.
        val totalBytes = folders.sumOf { it.totalBytes }
        val freeBytes = StatFs(outboxDir.absolutePath).availableBytes
        // Adds 128 MiB of headroom on top of the source size; for 1 GiB of sources, 1,207,959,552
        // bytes must be free.
        val requiredFreeBytes = totalBytes + 134_217_728L
        check(freeBytes >= requiredFreeBytes) {
            "Pultī nepietiek brīvas vietas ZIP izveidei. Nepieciešami vismaz ${formatBytes(requiredFreeBytes)}."
        }

        // Names carry local time to the second, so two archives started within the same second get
        // the same name, and the later run deletes the earlier files below.
        val archiveFilename = "SYBEVEX_MISSIONS_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".zip"
        val archiveFile = File(outboxDir, archiveFilename)
        // Data goes to the .part file first, so the .zip name only appears after the stream has
        // been fully written and closed.
        val partFile = File(outboxDir, "$archiveFilename.part")
        if (partFile.exists()) partFile.delete()
        if (archiveFile.exists()) archiveFile.delete()

        // Running count of source bytes copied. It only advances through the addCompleted
        // callbacks and serves as the zip-phase progress value.
        var writtenBytes = 0L
        // Lowercased top-level names already used; the set is shared across all folders so that
        // uniqueTopName can keep them distinct.
        val usedTopNames = LinkedHashSet<String>()
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(partFile))).use { zip ->
                // Faili tiek saglabāti bez saspiešanas.
                zip.setLevel(Deflater.NO_COMPRESSION)
                // The manifest is the first entry in the archive and is written before any folder.
                val manifestJson = buildManifest(folders, metadata).toString(2)
                val manifestBytes = manifestJson.toByteArray(Charsets.UTF_8)
                zip.putNextEntry(
                    ZipEntry("_SYBEVEX_UPLOAD_MANIFEST.json").apply {
                        time = System.currentTimeMillis()
                    },
                )
                zip.write(manifestBytes)
                zip.closeEntry()

                folders.forEachIndexed { folderIndex, folder ->
                    progress(
                        MissionArchiveProgress(
                            phase = "zip",
                            message = "2/4 ZIP: mape ${folderIndex + 1}/${folders.size}${folder.displayName}",
                            completedBytes = writtenBytes,
                            totalBytes = totalBytes,
                        ),
                    )
                    // Example: a first folder named mission_A becomes "01_mission_A", and all of
                    // its entries sit beneath that prefix.
                    val topName = uniqueTopName(folderIndex, folder.displayName, usedTopNames)
                    // Local folders are walked as files. Tree folders are reopened from their URI,
                    // which may have vanished or lost its permission since inspection.
                    when (val source = folder.source) {
                        is MissionFolderSource.LocalFile -> addLocalFolder(
                            zip = zip,
                            root = source.root,
                            topName = topName,
                            totalBytes = totalBytes,
                            completedBytes = { writtenBytes },
                            addCompleted = { delta ->
                                writtenBytes += delta
                                progress(
                                    MissionArchiveProgress(
                                        phase = "zip",
                                        message = "2/4 ZIP: ${folder.displayName}",
                                        completedBytes = writtenBytes,
                                        totalBytes = totalBytes,
                                    ),
                                )
                            },
                        )
                        is MissionFolderSource.TreeUri -> {
                            val root = DocumentFile.fromTreeUri(context, source.uri)
                                ?: throw IllegalStateException("Mape vairs nav pieejama: ${folder.displayName}")
                            addDocumentFolder(
                                zip = zip,
                                root = root,
                                path = topName,
                                totalBytes = totalBytes,
                                completedBytes = { writtenBytes },
                                addCompleted = { delta ->
                                    writtenBytes += delta
                                    progress(
                                        MissionArchiveProgress(
                                            phase = "zip",
                                            message = "2/4 ZIP: ${folder.displayName}",
                                            completedBytes = writtenBytes,
                                            totalBytes = totalBytes,
                                        ),
                                    )
                                },
                            )
                        }
                    }
                }
            }

            // If the rename fails, the bytes are copied to the final name instead and the .part
            // file is removed.
            if (!partFile.renameTo(archiveFile)) {
                partFile.copyTo(archiveFile, overwrite = true)
                partFile.delete()
            }
            // The size is measured on the finished file rather than taken from the estimate.
            val archiveSizeBytes = archiveFile.length()
            check(archiveSizeBytes > 0L) { "Izveidotais ZIP ir tukšs." }
            // The limit is exactly 4,294,967,296 bytes; an archive above it is deleted by the
            // catch block below.
            check(archiveSizeBytes <= 4_294_967_296L) {
                "ZIP izmērs ${formatBytes(archiveSizeBytes)} pārsniedz servera 4 GB limitu."
            }
            progress(
                MissionArchiveProgress(
                    phase = "sha256",
                    message = "3/4 Aprēķina ZIP SHA-256…",
                    completedBytes = 0L,
                    totalBytes = archiveSizeBytes,
                ),
            )
            // Reads the archive a second time; progress receives the running byte count after
            // every read.
            val sha256 = sha256File(archiveFile) { bytes ->
                progress(
                    MissionArchiveProgress(
                        phase = "sha256",
                        message = "3/4 Aprēķina ZIP SHA-256…",
                        completedBytes = bytes,
                        totalBytes = archiveSizeBytes,
                    ),
                )
            }
            // Each archive gets a fresh random client upload id, and source folder ids are
            // deduplicated in first-seen order.
            val job = MissionArchiveJob(
                clientUploadId = UUID.randomUUID().toString(),
                archiveFile = archiveFile,
                archiveFilename = archiveFilename,
                archiveSizeBytes = archiveSizeBytes,
                archiveSha256 = sha256,
                createdAtMs = System.currentTimeMillis(),
                metadata = metadata,
                sourceFolderIds = folders.map { it.id }.distinct(),
            )
            // The sidecar is what makes the archive show up in listPendingJobs.
            saveJob(job)
            return job
        } catch (throwable: Throwable) {
            // Any failure inside the try, including one thrown by a progress callback or by
            // saveJob, removes both the partial and the finished archive before it is rethrown.
            partFile.delete()
            archiveFile.delete()
            throw throwable
        }
    }

    /**
     * Rebuilds the queue from sidecars and skips unreadable or incomplete JSON, as well as jobs
     * whose archive file no longer exists. Jobs are returned newest first by createdAtMs.
     */
    fun listPendingJobs(): List<MissionArchiveJob> {
        if (!outboxDir.exists()) return emptyList()
        return outboxDir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.endsWith(".job.json") }
            ?.mapNotNull { sidecar ->
                runCatching { jobFromJson(JSONObject(sidecar.readText())) }.getOrNull()
            }
            ?.filter { it.archiveFile.exists() && it.archiveFile.isFile }
            ?.sortedByDescending { it.createdAtMs }
            ?.toList()
            ?: emptyList()
    }

    /**
     * Writes the sidecar beside the archive through a .tmp file and a rename, falling back to a
     * copy. The .tmp name does not end in .job.json, so listPendingJobs ignores it.
     */
    fun saveJob(job: MissionArchiveJob) {
        outboxDir.mkdirs()
        val sidecar = sidecarFor(job.archiveFile)
        val temporary = File(sidecar.parentFile, "${sidecar.name}.tmp")
        temporary.writeText(jobToJson(job).toString(2))
        if (!temporary.renameTo(sidecar)) {
            temporary.copyTo(sidecar, overwrite = true)
            temporary.delete()
        }
    }

    /**
     * Deletes the sidecar and the archive at the job's recorded path without checking where that
     * path points; failed deletes are ignored.
     */
    fun removeCompletedJob(job: MissionArchiveJob) {
        sidecarFor(job.archiveFile).delete()
        job.archiveFile.delete()
    }

    /** Dzēš gaidošo darbu un tā failus, ja arhīvs atrodas izsūtīšanas mapē. */
    fun deletePendingJob(job: MissionArchiveJob): Boolean {
        // Canonical forms resolve links and relative segments so that the parent comparison below
        // is meaningful; if either path cannot be resolved, nothing is deleted.
        val root = runCatching { outboxDir.canonicalFile }.getOrNull() ?: return false
        val archive = runCatching { job.archiveFile.canonicalFile }.getOrNull() ?: return false
        // Only archives directly inside the outbox qualify; a job pointing anywhere else returns
        // false and touches nothing.
        if (archive.parentFile != root) return false

        val sidecar = sidecarFor(archive)
        // A leftover .part file from an interrupted run is removed as well.
        val partial = File(root, "${archive.name}.part")
        // Files that are already missing count as deleted. The result is false only when an
        // existing file could not be removed, and the remaining deletes are still attempted.
        var deleted = true
        if (sidecar.exists() && !sidecar.delete()) deleted = false
        if (archive.exists() && !archive.delete()) deleted = false
        if (partial.exists() && !partial.delete()) deleted = false
        return deleted
    }

    /** Paslēpj mapes no saraksta; pašus failus nedzēš. */
    fun hideFolders(ids: Collection<String>) {
        // Ids are trimmed and blank ones dropped; if nothing remains, no write happens.
        val clean = ids.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        if (clean.isEmpty()) return
        // Merges into a copy, because the set that SharedPreferences returns must not be modified
        // in place.
        val hidden = hiddenFolderIds().toMutableSet().apply { addAll(clean) }
        // apply() persists asynchronously, while the in-memory preferences already reflect the
        // change on the next read.
        preferences.edit().putStringSet(hiddenFolderKey, hidden).apply()
    }

    fun restoreFolder(id: String) {
        val hidden = hiddenFolderIds().toMutableSet()
        // Matching is exact and untrimmed, and an id that is not in the set causes no write.
        if (!hidden.remove(id)) return
        preferences.edit().putStringSet(hiddenFolderKey, hidden).apply()
    }

    fun clearHiddenFolders() {
        // Removing the key makes hiddenFolderIds return an empty set.
        preferences.edit().remove(hiddenFolderKey).apply()
    }

    fun hiddenFolderCount(): Int = hiddenFolderIds().size

    /**
     * Returns a copy of the stored set, or an empty set when nothing is stored.
     */
    fun hiddenFolderIds(): Set<String> =
        preferences.getStringSet(hiddenFolderKey, null)?.toSet().orEmpty()

    /**
     * Uses the same key form as the distinctBy step: the canonical path, or the absolute path when
     * canonical resolution throws, behind a "file:" prefix.
     */
    private fun localFolderId(root: File): String =
        "file:${runCatching { root.canonicalPath }.getOrElse { root.absolutePath }}"

    /**
     * Sums the file count and sizes over the tree and takes the newest lastModified of the root
     * and of every kept entry. It throws if canonicalFile fails, and the caller then drops the
     * folder.
     */
    private fun inspectLocalFolder(root: File): MissionFolderCandidate {
        val canonicalRoot = root.canonicalFile
        var fileCount = 0
        var totalBytes = 0L
        var modifiedAtMs = root.lastModified()
        // walkTopDown visits the root itself first. Symbolic links, and entries whose canonical
        // path leaves the root, are skipped; this is the same filter that addLocalFolder applies.
        root.walkTopDown().forEach { file ->
            if (!isSafeLocalDescendant(canonicalRoot, file) || Files.isSymbolicLink(file.toPath())) return@forEach
            modifiedAtMs = maxOf(modifiedAtMs, file.lastModified())
            if (file.isFile) {
                fileCount += 1
                totalBytes += file.length().coerceAtLeast(0L)
            }
        }
        // The candidate keeps the canonical root, so later zipping walks the resolved directory.
        return MissionFolderCandidate(
            id = localFolderId(canonicalRoot),
            displayName = root.name,
            source = MissionFolderSource.LocalFile(canonicalRoot),
            fileCount = fileCount,
            totalBytes = totalBytes,
            modifiedAtMs = modifiedAtMs,
            warning = if (fileCount == 0) "Mapē nav failu." else null,
        )
    }

    /**
     * Depth-first walk over the document tree. Every node, directories included, feeds the newest
     * timestamp, while only files add to the count and size; nodes that are neither a file nor a
     * directory are ignored.
     */
    private fun scanDocumentTree(node: DocumentFile, stats: TreeStats) {
        stats.modifiedAtMs = maxOf(stats.modifiedAtMs, node.lastModified())
        when {
            node.isFile -> {
                stats.fileCount += 1
                stats.totalBytes += node.length().coerceAtLeast(0L)
            }
            node.isDirectory -> node.listFiles().forEach { scanDocumentTree(it, stats) }
        }
    }

    /**
     * Writes a local folder under topName. Entries come from a canonical walk filtered like
     * inspectLocalFolder and keep the walk's top-down order, so each directory entry precedes its
     * contents.
     */
    private fun addLocalFolder(
        zip: ZipOutputStream,
        root: File,
        topName: String,
        totalBytes: Long,
        completedBytes: () -> Long,
        addCompleted: (Long) -> Unit,
    ) {
        val canonicalRoot = root.canonicalFile
        // Materialised as a list so that the empty check and the write pass see the same entries.
        val entries = canonicalRoot.walkTopDown()
            .filter { isSafeLocalDescendant(canonicalRoot, it) && !Files.isSymbolicLink(it.toPath()) }
            .toList()
        // Mapei bez failiem ieraksta tikai tukšu augšējā līmeņa mapi.
        if (entries.none { it.isFile }) {
            // Only the top directory is written here, so any subdirectories without files are left
            // out in this case.
            addDirectoryEntry(zip, "$topName/")
            return
        }
        // The root itself is skipped, so a folder that has files gets no explicit top-level
        // directory entry, only paths beneath it.
        entries.forEach { file ->
            if (file == canonicalRoot) return@forEach
            // Example: root /r/mission_1, file /r/mission_1/img/a b.jpg and topName 01_mission_1
            // give the entry 01_mission_1/img/a_b.jpg.
            val relative = canonicalRoot.toPath().relativize(file.canonicalFile.toPath())
            val zipPath = buildString {
                append(topName)
                relative.forEach { segment ->
                    append('/')
                    append(sanitizePathSegment(segment.toString()))
                }
            }
            when {
                file.isDirectory -> addDirectoryEntry(zip, "$zipPath/")
                file.isFile -> {
                    zip.putNextEntry(
                        ZipEntry(zipPath).apply {
                            // Entry times are taken from the file's lastModified.
                            time = file.lastModified()
                        },
                    )
                    // The input stream is closed before closeEntry finishes the entry.
                    file.inputStream().buffered().use { input ->
                        copyWithProgress(input, zip, totalBytes, completedBytes, addCompleted)
                    }
                    zip.closeEntry()
                }
            }
        }
    }

    /**
     * Recursive writer for document trees, where path is the zip path of root. A file passed as
     * root is written as a single entry at that path.
     */
    private fun addDocumentFolder(
        zip: ZipOutputStream,
        root: DocumentFile,
        path: String,
        totalBytes: Long,
        completedBytes: () -> Long,
        addCompleted: (Long) -> Unit,
    ) {
        if (root.isFile) {
            addDocumentFile(zip, root, path, totalBytes, completedBytes, addCompleted)
            return
        }
        val children = root.listFiles()
        // An empty directory still appears as an entry so that its structure survives.
        if (children.isEmpty()) {
            addDirectoryEntry(zip, "$path/")
            return
        }
        var childNumber = 0
        // Tracks the names used in this directory only. A duplicate sanitized name gets the
        // child's 1-based position prefixed, so a second "IMG.jpg" at position 3 becomes
        // "3_IMG.jpg"; unnamed children become item_N.
        val takenNames = mutableSetOf<String>()
        children.forEach { child ->
            childNumber += 1
            val safeName = sanitizePathSegment(child.name ?: "item_$childNumber")
                .let { if (takenNames.add(it)) it else "${childNumber}_$it" }
            val childPath = "$path/$safeName"
            // Children that are neither directories nor files are skipped without an entry.
            if (child.isDirectory) {
                addDocumentFolder(zip, child, childPath, totalBytes, completedBytes, addCompleted)
            } else if (child.isFile) {
                addDocumentFile(zip, child, childPath, totalBytes, completedBytes, addCompleted)
            }
        }
    }

    private fun addDocumentFile(
        zip: ZipOutputStream,
        file: DocumentFile,
        path: String,
        totalBytes: Long,
        completedBytes: () -> Long,
        addCompleted: (Long) -> Unit,
    ) {
        // The stream is opened before the entry starts, so a file that cannot be opened fails the
        // whole archive without leaving an empty entry.
        val input = context.contentResolver.openInputStream(file.uri)
            ?: throw IllegalStateException("Failu nevar atvērt: ${file.name ?: path}")
        input.buffered().use { buffered ->
            zip.putNextEntry(
                ZipEntry(path).apply {
                    // DocumentFile reports 0 when the time is unknown, and the current time is
                    // used instead.
                    time = file.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
                },
            )
            copyWithProgress(buffered, zip, totalBytes, completedBytes, addCompleted)
        }
        zip.closeEntry()
    }

    /**
     * Copies one stream into the current entry and reports progress in batches. completedBytes
     * gives the total already reported, so adding entryDelta yields the true position. Each copied
     * byte is reported exactly once, either by the batch check or by the final call.
     */
    private fun copyWithProgress(
        input: BufferedInputStream,
        zip: ZipOutputStream,
        totalBytes: Long,
        completedBytes: () -> Long,
        addCompleted: (Long) -> Unit,
    ) {
        // Uses 64 KiB reads, so with full reads a report happens every 8 reads (512 KiB).
        val buffer = ByteArray(64 * 1024)
        var entryDelta = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // A zero-length read is retried rather than treated as the end of the stream.
            if (count == 0) continue
            zip.write(buffer, 0, count)
            entryDelta += count
            // Once the position reaches the scanned total, for example because files grew after
            // the scan, every read is reported on its own.
            val absoluteCompletedBytes = completedBytes() + entryDelta
            // Progresu ziņo ik pēc 512 KiB vai tad, kad sasniegts kopējais apjoms.
            if (entryDelta >= 512L * 1024L || absoluteCompletedBytes >= totalBytes) {
                addCompleted(entryDelta)
                entryDelta = 0L
            }
        }
        // Flushes the final remainder below 512 KiB so that writtenBytes matches the number of
        // bytes read.
        if (entryDelta > 0L) addCompleted(entryDelta)
    }

    private fun addDirectoryEntry(zip: ZipOutputStream, name: String) {
        // Zip directory entries are marked by a trailing slash, which is added when missing.
        val directoryName = if (name.endsWith('/')) name else "$name/"
        zip.putNextEntry(ZipEntry(directoryName))
        zip.closeEntry()
    }

    /**
     * Folder names in the manifest are display names, not the numbered top-level names used inside
     * the archive, and the counts come from the scan. Keys whose value is null are omitted,
     * because org.json's put removes a key when given null.
     */
    private fun buildManifest(
        folders: List<MissionFolderCandidate>,
        metadata: MissionArchiveMetadata,
    ): JSONObject = JSONObject()
        .put("format", "SYBEVEX_MISSION_UPLOAD_V1")
        .put("created_at", metadata.deviceCreatedAt)
        .put("mission_id", metadata.missionId)
        .put("dataset", metadata.dataset)
        .put("to_id", metadata.toId)
        .put("aircraft_serial", metadata.aircraftSerial)
        .put("controller_serial", metadata.controllerSerial)
        .put("rtk_username", metadata.rtkUsername)
        .put("app_version", metadata.appVersion)
        .put("folders", JSONArray().apply {
            folders.forEach { folder ->
                put(
                    JSONObject()
                        .put("name", folder.displayName)
                        .put("file_count", folder.fileCount)
                        .put("total_bytes", folder.totalBytes),
                )
            }
        })

    /**
     * Prefixes the 1-based index as two digits, so index 0 with "Mission 7" gives "01_Mission_7".
     * Uniqueness is tested case-insensitively, and a clash appends _2, _3 and so on to the base.
     */
    private fun uniqueTopName(index: Int, requested: String, used: MutableSet<String>): String {
        val base = String.format(
            Locale.US,
            "%02d_%s",
            index + 1,
            sanitizePathSegment(requested),
        )
        var candidate = base
        var suffix = 2
        // add returns false when the lowercase form is already taken, so the loop stops at the
        // first free name, which then stays reserved.
        while (!used.add(candidate.lowercase(Locale.US))) {
            candidate = "${base}_$suffix"
            suffix += 1
        }
        return candidate
    }

    /**
     * Turns a value into one path segment. Each character outside ASCII letters, digits, dot,
     * underscore and hyphen becomes _, trailing dots are cut and the length is capped at 120. A
     * blank, "." or ".." result becomes UNKNOWN; ".." with its dots trimmed is empty and returns
     * UNKNOWN, while "Ātrums 2" becomes "_trums_2".
     */
    private fun sanitizePathSegment(value: String): String = value.trim()
        .replace(Regex("[^A-Za-z0-9._-]"), "_")
        .trimEnd(*charArrayOf('.', ' '))
        .take(120)
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: "UNKNOWN"

    /**
     * The separator suffix keeps a sibling such as mission_10 from counting as inside mission_1,
     * and any resolution error counts as outside.
     */
    private fun isSafeLocalDescendant(root: File, candidate: File): Boolean = runCatching {
        val canonicalRoot = root.canonicalPath
        val canonicalCandidate = candidate.canonicalPath
        canonicalCandidate == canonicalRoot || canonicalCandidate.startsWith(canonicalRoot + File.separator)
    }.getOrDefault(false)

    /**
     * Streams the file through SHA-256 in 128 KiB reads and returns 64 lowercase hex characters.
     */
    private fun sha256File(file: File, progress: (Long) -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            var processed = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                if (count == 0) continue
                digest.update(buffer, 0, count)
                processed += count
                // progress receives the cumulative byte count, not the increment.
                progress(processed)
            }
        }
        // Masking with 0xff turns signed bytes into 0 to 255, so each one prints as two hex
        // digits.
        return digest.digest().joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }
    }

    /**
     * The sidecar sits beside the archive, so X.zip gets X.zip.job.json; listPendingJobs and
     * deletePendingJob rely on this naming.
     */
    private fun sidecarFor(archive: File): File = File(
        archive.parentFile,
        archive.name + ".job.json",
    )

    /**
     * Stores the absolute archive path, which ties the job to where its archive was written. Keys
     * with null values are omitted by put; jobFromJson reads the optional ones back as null and
     * requires the rest.
     */
    private fun jobToJson(job: MissionArchiveJob): JSONObject = JSONObject()
        .put("client_upload_id", job.clientUploadId)
        .put("archive_path", job.archiveFile.absolutePath)
        .put("archive_filename", job.archiveFilename)
        .put("archive_size_bytes", job.archiveSizeBytes)
        .put("archive_sha256", job.archiveSha256)
        .put("created_at_ms", job.createdAtMs)
        .put("upload_uuid", job.uploadUuid)
        .put("source_folder_ids", JSONArray().apply {
            job.sourceFolderIds.forEach(::put)
        })
        .put(
            "metadata",
            JSONObject()
                .put("mission_id", job.metadata.missionId)
                .put("dataset", job.metadata.dataset)
                .put("to_id", job.metadata.toId)
                .put("aircraft_serial", job.metadata.aircraftSerial)
                .put("controller_serial", job.metadata.controllerSerial)
                .put("rtk_username", job.metadata.rtkUsername)
                .put("app_version", job.metadata.appVersion)
                .put("device_created_at", job.metadata.deviceCreatedAt)
                .put("subject", job.metadata.subject)
                .put("message_text", job.metadata.messageText),
        )

    /**
     * A missing required key throws JSONException, which listPendingJobs catches before skipping
     * the job. source_folder_ids may be absent and then yields an empty list; blank ids are
     * dropped.
     */
    private fun jobFromJson(json: JSONObject): MissionArchiveJob {
        val metadataJson = json.getJSONObject("metadata")
        return MissionArchiveJob(
            clientUploadId = json.getString("client_upload_id"),
            archiveFile = File(json.getString("archive_path")),
            archiveFilename = json.getString("archive_filename"),
            archiveSizeBytes = json.getLong("archive_size_bytes"),
            archiveSha256 = json.getString("archive_sha256"),
            createdAtMs = json.getLong("created_at_ms"),
            uploadUuid = json.optNullableString("upload_uuid"),
            sourceFolderIds = json.optJSONArray("source_folder_ids")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optString(index).trim().takeIf(String::isNotEmpty)?.let(::add)
                    }
                }
            }.orEmpty(),
            metadata = MissionArchiveMetadata(
                missionId = metadataJson.optNullableString("mission_id"),
                dataset = metadataJson.optNullableString("dataset"),
                toId = metadataJson.optNullableString("to_id"),
                aircraftSerial = metadataJson.optNullableString("aircraft_serial"),
                controllerSerial = metadataJson.getString("controller_serial"),
                rtkUsername = metadataJson.optNullableString("rtk_username"),
                appVersion = metadataJson.getString("app_version"),
                deviceCreatedAt = metadataJson.getString("device_created_at"),
                subject = metadataJson.getString("subject"),
                messageText = metadataJson.getString("message_text"),
            ),
        )
    }

    /**
     * Returns null for a missing key, a JSON null or a value that is blank after trimming;
     * otherwise it returns the trimmed string.
     */
    private fun JSONObject.optNullableString(name: String): String? = if (has(name) && !isNull(name)) {
        optString(name).trim().takeIf { it.isNotEmpty() }
    } else {
        null
    }

    /**
     * Mutable accumulator passed down through the recursion of scanDocumentTree.
     */
    private data class TreeStats(
        var fileCount: Int = 0,
        var totalBytes: Long = 0L,
        var modifiedAtMs: Long = 0L,
    )

    companion object {
        /**
         * Uses binary units labelled GB, MB and KB. Negative values clamp to 0 and values under
         * 1024 print bare; 1,500,000 bytes is about 1.43 MiB and prints "1.4 MB".
         */
        fun formatBytes(bytes: Long): String {
            val clean = bytes.coerceAtLeast(0L)
            return when {
                clean >= 1_073_741_824L -> String.format(Locale.US, "%.2f GB", clean / 1_073_741_824.0)
                clean >= 1_048_576L -> String.format(Locale.US, "%.1f MB", clean / 1_048_576.0)
                clean >= 1_024L -> String.format(Locale.US, "%.1f KB", clean / 1_024.0)
                else -> "$clean"
            }
        }
    }
}
