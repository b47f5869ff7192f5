/*
 * Drives the mission-archive dialog under Robolectric against LocalServers, with a real mission
 * folder made by PhotoLogWriter. That folder holds a random photo large enough to need several
 * upload chunks. Each test opens the dialog and clicks buttons found by text. It then polls the
 * view tree for a status line while draining the main looper. The tests cover a full ZIP upload
 * with its manifest, hiding a picked folder, resuming a broken upload from the server's chunks,
 * cancelling a pending job, and refusal when no folder is chosen. interruptedJob() makes a job
 * whose upload stopped after the first chunk.
 */
package lv.sybevex.poleinspection.missionarchive

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.random.Random
import lv.sybevex.poleinspection.mission.PhotoLogWriter
import lv.sybevex.poleinspection.servers.LocalServers
import lv.sybevex.poleinspection.ui.ScreenDriver
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MissionArchiveUiControllerTest {
    private lateinit var controller: MissionArchiveUiController
    private lateinit var missionFolder: File
    private lateinit var screen: Dialog

    @Before
    fun setUp() {
        LocalServers.start()
        // Each test gets a fresh server archive directory, so archivedFiles().single() and the
        // empty-directory check see only this test's uploads.
        LocalServers.archiveDir = Files.createTempDirectory("archive").toFile()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Robolectric reports no free space unless told; the ZIP needs its size + 128 MiB.
        ShadowStatFs.registerStats(activity.filesDir, 1_000_000, 1_000_000, 1_000_000)
        val photoLog = PhotoLogWriter(activity)
        // Logging a photo without a pole creates the mission folder; startMissionIfNeeded then
        // returns that same folder.
        photoLog.logPhoto(null, "MANUAL", null, "P-1/P-1_20260101_120000_01.jpg")
        missionFolder = photoLog.startMissionIfNeeded()
        // Over 1 MiB, so the server's 1 MiB chunks make more than one.
        File(missionFolder, "P-1_20260101_120000_01.jpg").writeBytes(Random(1).nextBytes(1_500_000))
        // Both callbacks are no-ops; the tests only watch the dialog.
        controller = MissionArchiveUiController(activity, {}, {})
    }

    @Test
    fun chosenMissionFolderIsArchivedAndUploadedWithTheActivePolesDatasetAndTo() {
        // The main screen's archive, with a route imported: its first pole is the active one.
        val mainScreen = ScreenDriver()
        // Replaces the setUp controller with the main screen's own, so the upload sees the poles
        // imported there.
        controller = mainScreen.launch().missionArchive
        // Imports one pole by ID, latitude and longitude.
        mainScreen.importPoles(Triple("P-1001", 56.95, 24.1))
        open()
        click(missionFolder.name)
        click("IZVEIDOT ZIP UN AUGŠUPIELĀDĒT")
        waitForStatus("Arhīvs saglabāts serverī.")
        ZipFile(LocalServers.archivedFiles().single()).use { zip ->
            val log = zip.getEntry("01_${missionFolder.name}/photo_log.csv")
            assertArrayEquals(File(missionFolder, "photo_log.csv").readBytes(), zip.getInputStream(log).readBytes())
            val manifest = JSONObject(zip.getInputStream(zip.getEntry("_SYBEVEX_UPLOAD_MANIFEST.json")).readBytes().decodeToString())
            assertEquals("LV-RIGA", manifest.getString("dataset"))
            assertEquals("TO-17", manifest.getString("to_id"))
        }
        // A finished upload leaves no pending job behind.
        assertTrue(controller.storage.listPendingJobs().isEmpty())
        mainScreen.close()
    }

    @Test
    fun aHiddenPickedFolderIsListedAgainWithTheHiddenOnes() {
        val picked = MissionFolderCandidate("tree:picked", "PICKED_MISSION", MissionFolderSource.TreeUri(Uri.parse("content://picked")), 1, 10, 0)
        controller.addedFolders += picked
        // The folder is added and selected before the dialog opens, so the hide button acts on it.
        controller.selectedIds += picked.id
        open()
        click("PASLĒPT IZVĒLĒTĀS")
        waitForStatus("Misiju mapes:")
        // Once hidden, no row starts with the folder name.
        assertTrue(find(screen.window!!.decorView) { it is TextView && it.text.startsWith("PICKED_MISSION") } == null)
        // The button label counts the one hidden folder; clicking it lists that folder again.
        click("RĀDĪT PASLĒPTĀS (1)")
        waitForStatus("Misiju mapes:")
        assertTrue(find(screen.window!!.decorView) { it is TextView && it.text.startsWith("PICKED_MISSION") } != null)
    }

    @Test
    fun interruptedUploadResumesFromTheChunksTheServerHas() {
        val job = interruptedJob()
        // Spoil the local copy of chunk 0, which the server already has: sending it again would
        // fail the server's whole-archive SHA-256 check.
        RandomAccessFile(job.archiveFile, "rw").use { it.write(ByteArray(16)) }
        open()
        click("TURPINĀT")
        waitForStatus("Arhīvs saglabāts serverī.")
        // The server's archive matches the hash recorded before the damage, so chunk 0 was not
        // sent again.
        assertEquals(job.archiveSha256, sha256(LocalServers.archivedFiles().single()))
        // The local archive is deleted once the server confirms.
        assertFalse(job.archiveFile.exists())
    }

    @Test
    fun pendingJobIsCancelledOnTheServerAndLocally() {
        val job = interruptedJob()
        open()
        click("ATCELT")
        waitForStatus("Augšupielāde atcelta")
        assertTrue(controller.storage.listPendingJobs().isEmpty())
        assertFalse(job.archiveFile.exists())
        // Cancelling also removes the partial upload from the server's archive directory.
        assertTrue(LocalServers.archiveDir.listFiles().orEmpty().isEmpty())
    }

    @Test
    fun uploadWithoutChosenFolderIsRefused() {
        open()
        click("IZVEIDOT ZIP UN AUGŠUPIELĀDĒT")
        waitForStatus("Arhīvu nevar nosūtīt: Nav izvēlēta neviena mape.")
        val error = ShadowDialog.getLatestDialog()
        // The reason appears both in the status line and in an error dialog.
        assertTrue(find(error.window!!.decorView) { it is TextView && it.text == "Nav izvēlēta neviena mape." } != null)
        assertTrue(controller.storage.listPendingJobs().isEmpty())
    }

    // A job whose upload broke off after its first chunk reached the server.
    private fun interruptedJob(): MissionArchiveJob {
        val metadata = MissionArchiveMetadata(null, null, null, null, "RC1", null, "6.5.37", "2026-01-01T12:00:00Z", "Tests", "")
        // Archives every mission folder the storage knows of; the progress callback is ignored.
        val job = controller.storage.createArchive(controller.storage.findKnownMissionFolders(), metadata) {}
        runCatching {
            // The progress callback throws once the message reports chunk 1 sent, ending the
            // upload after its first chunk. runCatching swallows that failure and leaves the job
            // pending.
            controller.apiClient.upload(job) { if (it.message.startsWith("4/4 Nosūtīta daļa 1/")) throw IOException("Savienojums pārtrūka") }
        }
        return job
    }

    private fun open() {
        controller.show()
        // show() opens a dialog; the latest dialog is taken as the screen that click and find
        // search.
        screen = ShadowDialog.getLatestDialog()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(textStart: String) {
        find(screen.window!!.decorView) { it is TextView && it.text.startsWith(textStart) }!!.performClick()
        idle()
    }

    /**
     * Polls for up to 30 s, sleeping 20 ms and draining the main looper each round. This lets work
     * off the main thread post its status to the views; the check fails the test with the missing
     * text when time runs out.
     */
    private fun waitForStatus(textStart: String) {
        val end = System.currentTimeMillis() + 30_000
        while (find(screen.window!!.decorView) { it is TextView && it.text.startsWith(textStart) } == null) {
            check(System.currentTimeMillis() < end) { "no status $textStart" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Depth-first, pre-order search of the view tree; returns the first match or null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
