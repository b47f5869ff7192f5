/*
 * Shows one reusable scrollable form in a dialog and keeps the folder list, selection and
 * pending-upload list in step with disk state. Folder and outbox reads, archive building and
 * uploads run on Dispatchers.IO inside the activity's lifecycleScope. Results come back to the
 * main thread to redraw views and the status line. Selection lives in ids, not in checkbox views,
 * so every redraw rebuilds the checkboxes from selectedIds. Each upload, resume or cancel ends
 * with refreshPending, whether it succeeded or failed, so the pending rows follow the outbox.
 */
package lv.sybevex.poleinspection.missionarchive

import android.net.Uri
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.sybevex.poleinspection.BuildConfig
import lv.sybevex.poleinspection.dji.RtkProfileStore
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.runtime.InspectionRuntime

/**
 * The mission-archive screen: choose mission folders, pack them into one ZIP and upload it, resume or
 * cancel pending uploads, hide folders. The folder picker needs an activity-result registration, so
 * the activity owns it: [pickFolder] launches it and the activity hands the picked tree to
 * [onFolderPicked]. [activePole] gives the pole whose dataset and TO the upload names.
 */
class MissionArchiveUiController(
    private val activity: AppCompatActivity,
    private val pickFolder: () -> Unit,
    val logger: (String) -> Unit,
    private val activePole: () -> Pole? = { null },
) {
    // The API client is handed this same storage instance, so both work on one outbox and
    // hidden-folder store.
    val storage = MissionArchiveStorage(activity)
    val apiClient = MissionArchiveApiClient(storage)
    // Picked folders are only ever added by code outside this class and are never cleared here, so
    // they last as long as the controller.
    val addedFolders = mutableListOf<MissionFolderCandidate>()
    // Selection is kept by folder id, which lets it survive every rebuild of the checkbox list.
    val selectedIds = mutableSetOf<String>()
    // Stays empty until the first refresh succeeds, and each later refresh replaces it wholesale.
    private var knownFolders = emptyList<MissionFolderCandidate>()

    private val statusView = TextView(activity)
    private val folderList = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val pendingList = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // Starts with no label; renderFolderList sets the text with the current hidden count. The
    // click unhides every folder, not only the selected ones.
    private val restoreButton = button("") {
        storage.clearHiddenFolders()
        refresh()
    }
    private val subjectInput = EditText(activity).apply {
        hint = "Temats"
        inputType = InputType.TYPE_CLASS_TEXT
    }
    private val messageInput = EditText(activity).apply {
        hint = "Ziņojums"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3
    }

    // Built once; show() moves it into each new dialog.
    private val content = ScrollView(activity).apply {
        // Converts 16 dp to pixels, for example 32 px at density 2.0.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(statusView)
            addView(TextView(activity).apply { text = "MISIJU MAPES" })
            addView(folderList)
            addView(button("PIEVIENOT MAPI") { pickFolder() })
            addView(button("PASLĒPT IZVĒLĒTĀS") { hideSelected() })
            addView(restoreButton)
            addView(subjectInput)
            addView(messageInput)
            addView(button("IZVEIDOT ZIP UN AUGŠUPIELĀDĒT") { archiveAndUpload() })
            addView(TextView(activity).apply { text = "NEPABEIGTĀS AUGŠUPIELĀDES" })
            addView(pendingList)
        })
    }

    fun show() {
        (content.parent as? ViewGroup)?.removeView(content)
        AlertDialog.Builder(activity)
            .setTitle("MISIJU ARHĪVS")
            .setView(content)
            .setNegativeButton("AIZVĒRT", null)
            .show()
        // Runs after the dialog is shown, so the "searching" status appears while the disk read is
        // in progress.
        refresh()
    }

    /** The activity's ACTION_OPEN_DOCUMENT_TREE result. */
    fun onFolderPicked(uri: Uri) {
        // Runs on the activity's lifecycleScope, so the work is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch { addFolderFromUri(uri) }
    }

    fun renderFolderList() {
        // The list is rebuilt from scratch each time. isChecked is set before the listener is
        // attached, so restoring the state does not fire the listener.
        folderList.removeAllViews()
        allFolders().forEach { folder ->
            folderList.addView(CheckBox(activity).apply {
                text = buildString {
                    append("${folder.displayName} · ${folder.fileCount} faili · ${MissionArchiveStorage.formatBytes(folder.totalBytes)}")
                    folder.warning?.let { append("\n$it") }
                }
                isChecked = folder.id in selectedIds
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedIds += folder.id else selectedIds -= folder.id
                }
            })
        }
        restoreButton.text = "RĀDĪT PASLĒPTĀS (${storage.hiddenFolderCount()})"
    }

    fun setStatus(text: String) {
        statusView.text = text
    }

    fun showError(title: String, message: String) {
        setStatus("$title: $message")
        logger("$title: $message")
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /** Called from the IO threads that build and upload the ZIP. */
    fun postProgress(progress: MissionArchiveProgress) {
        // A byte count is added only when the phase reports a total. With totalBytes 0 the text is
        // just the message.
        val text = if (progress.totalBytes > 0L) {
            "${progress.message} ${MissionArchiveStorage.formatBytes(progress.completedBytes)} / " +
                MissionArchiveStorage.formatBytes(progress.totalBytes)
        } else {
            progress.message
        }
        // Progress comes from IO threads, and views may only be changed on the main thread.
        activity.runOnUiThread { setStatus(text) }
    }

    // Found folders come already without the hidden ones; picked ones stay listed for RĀDĪT PASLĒPTĀS.
    private fun allFolders(): List<MissionFolderCandidate> {
        val hiddenIds = storage.hiddenFolderIds()
        // distinctBy keeps the first entry for each id, so a picked folder wins over a found
        // folder with the same id. For example, added [A, B] and known [B, C], with nothing
        // hidden, gives A, B (the picked one), C.
        return (addedFolders.filterNot { it.id in hiddenIds } + knownFolders).distinctBy { it.id }
    }

    // Re-reads the known folders and the outbox; both touch the disk, so off the main thread.
    private fun refresh() {
        setStatus("Meklē misiju mapes…")
        activity.lifecycleScope.launch {
            runCatching {
                // Both disk reads share one IO switch and come back as a pair, so the folders and
                // jobs in one redraw come from the same pass.
                withContext(Dispatchers.IO) { FoundKnownFolders(this@MissionArchiveUiController)() to storage.listPendingJobs() }
            }.onSuccess { (folders, jobs) ->
                knownFolders = folders
                renderFolderList()
                renderPendingJobs(jobs)
                setStatus("Misiju mapes: ${allFolders().size} · nepabeigtas augšupielādes: ${jobs.size}")
            }.onFailure { error ->
                showError("Mapes nevar nolasīt", error.message ?: error.javaClass.simpleName)
            }
        }
    }

    private fun renderPendingJobs(jobs: List<MissionArchiveJob>) {
        pendingList.removeAllViews()
        jobs.forEach { job ->
            pendingList.addView(TextView(activity).apply {
                text = "${job.archiveFilename} · ${MissionArchiveStorage.formatBytes(job.archiveSizeBytes)}"
            })
            pendingList.addView(LinearLayout(activity).apply {
                addView(button("TURPINĀT") { resume(job) })
                addView(button("ATCELT") { cancel(job) })
            })
        }
    }

    private fun hideSelected() {
        // The selection is cleared so hidden ids do not stay selected when the folders come back.
        storage.hideFolders(selectedIds)
        selectedIds.clear()
        refresh()
    }

    private fun archiveAndUpload() {
        // The selection and both texts are read on the main thread before launching, so edits made
        // during the upload do not affect it.
        val selected = allFolders().filter { it.id in selectedIds }
        val subject = subjectInput.text.toString().trim()
        val message = messageInput.text.toString().trim()
        activity.lifecycleScope.launch {
            runCatching {
                setStatus("1/4 Nolasa pults un drona sērijas numurus…")
                val aircraftSerial = resolveAircraftSerial(InspectionRuntime.gateway(activity))
                val pole = activePole()
                // missionId is always null on this path; dataset and toId are null when no pole is
                // active.
                val metadata = MissionArchiveMetadata(
                    missionId = null,
                    dataset = pole?.dataset,
                    toId = pole?.toId,
                    aircraftSerial = aircraftSerial,
                    // The sidecar needs a string here; an unread serial is sent empty.
                    controllerSerial = resolveControllerSerial(KeyTools.createKey(RemoteControllerKey.KeySerialNumber)).orEmpty(),
                    // The network-RTK login stored for this aircraft, if any.
                    rtkUsername = aircraftSerial?.let { RtkProfileStore(activity).load(it)?.userName },
                    appVersion = BuildConfig.VERSION_NAME,
                    deviceCreatedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date()),
                    subject = subject,
                    messageText = message,
                )
                // Building the ZIP and uploading it both run on IO. An exception at any step,
                // metadata included, ends in the onFailure branch.
                withContext(Dispatchers.IO) { uploadArchive(createArchiveJob(selected, metadata)) }
            }.onSuccess(::showResult).onFailure { error ->
                showError("Arhīvu nevar nosūtīt", error.message ?: error.javaClass.simpleName)
            }
            // Runs whether the upload succeeded or failed, so the pending list shows what the
            // outbox holds now.
            refreshPending()
        }
    }

    private fun resume(job: MissionArchiveJob) {
        activity.lifecycleScope.launch {
            // Resumes an existing job instead of building a new ZIP; the outcome is reported the
            // same way as a fresh upload.
            runCatching { withContext(Dispatchers.IO) { UploadExistingJobResult(this@MissionArchiveUiController, job)() } }
                .onSuccess(::showResult)
                .onFailure { error -> showError("Augšupielādi nevar turpināt", error.message ?: error.javaClass.simpleName) }
            refreshPending()
        }
    }

    private fun cancel(job: MissionArchiveJob) {
        // Set before the IO work starts, so the user sees the cancel is under way.
        setStatus("Atceļ ${job.archiveFilename}…")
        activity.lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { cancelPendingJob(job) } }
                .onSuccess { setStatus("Augšupielāde atcelta, ZIP izdzēsts: ${job.archiveFilename}") }
                .onFailure { error -> showError("Augšupielādi nevar atcelt", error.message ?: error.javaClass.simpleName) }
            refreshPending()
        }
    }

    // After an upload or cancel only the outbox changes; the status line keeps the outcome.
    private suspend fun refreshPending() {
        // A failed read is ignored here, so the old pending rows stay and the status line keeps
        // the last outcome.
        runCatching { withContext(Dispatchers.IO) { storage.listPendingJobs() } }.onSuccess(::renderPendingJobs)
    }

    private fun showResult(result: MissionArchiveUploadResult) {
        val text = buildString {
            append("Arhīvs saglabāts serverī.")
            append(
                if (result.mailSent) " E-pasts nosūtīts${result.recipientEmail?.let { ": $it" }.orEmpty()}."
                else " E-pasts nav nosūtīts."
            )
            result.warning?.let { append("\n$it") }
        }
        setStatus(text)
        logger(text)
    }

    // Also used in property initializers such as restoreButton. The label is fixed at creation,
    // and only restoreButton has its text changed later.
    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        text = label
        setOnClickListener { onClick() }
    }
}
