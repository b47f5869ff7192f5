/*
 * Drives the perception diagnostics end to end under Robolectric, then checks what the mask
 * recorder reports when its folder disappears. The first test builds DjiPerceptionDiagnostics with
 * fixed lambdas for the pole id, capture point, mission folder, version, lens and a factor of 1.0,
 * and collects every snapshot it emits. It starts the diagnostics and pumps the main looper until
 * a snapshot reports TARGET_LOCKED. Export has to come after the lock, because the zip must hold a
 * detection image named after that state. The second test drives AiVideoMaskRecorder directly and
 * reads only its status.
 */
package lv.sybevex.poleinspection.perception

import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DjiPerceptionDiagnosticsTest {
    @Test
    fun locksOnThePoleInTheCameraStreamAndExportsTheAiTestZip() {
        val app = RuntimeEnvironment.getApplication()
        // PoleInspectionApp has started the SDK, which connects the stand-in's product; its plain frame has a dark pole
        // at x = 320 of 640 and a wire.
        val mission = File(Files.createTempDirectory("ai").toFile(), "mission_20260101_120000")
        val snapshots = mutableListOf<PerceptionSnapshot>()
        val diagnostics = DjiPerceptionDiagnostics(
            app, { "P1" }, { "01_NADIR_CENTER" }, { mission }, { "6.5.37" }, { "WIDE" }, { 1.0 },
            { snapshots += it }, {},
        )

        assertTrue(diagnostics.start().isSuccess)
        // Frames come from the stand-in's ticker; the fake clock moves so the 4 fps gate lets them in.
        var waits = 0
        // Each pass sleeps 20 ms of real time so the frame ticker can run, then moves the fake
        // clock 100 ms. waits++ < 600 caps the loop at 600 passes, about 12 s real and 60 s of
        // looper time. If no lock arrives in that time, the assertion below fails.
        while (snapshots.lastOrNull()?.trackingState != WideAiTrackingState.TARGET_LOCKED && waits++ < 600) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val locked = snapshots.last()
        assertEquals(WideAiTrackingState.TARGET_LOCKED, locked.trackingState)
        // The pole sits at x = 320 in a 640-wide frame, so its expected centre is 320 / 640 = 0.5.
        assertEquals(0.5f, locked.poleCenterXNormalized!!, 0.02f)
        val export = diagnostics.finishAiTestAndExport().getOrThrow()
        assertTrue(export.framesRecorded >= 3)
        val entries = ZipFile(export.archiveFile).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue("mission_20260101_120000/AI_TEST/ai_events.csv" in entries)
        assertTrue("mission_20260101_120000/AI_TEST/ai_summary.json" in entries)
        assertTrue(entries.any { it.startsWith("mission_20260101_120000/AI_TEST/detections/") && it.endsWith("_target_locked.jpg") })
        diagnostics.close()
    }

    @Test
    fun aMaskFrameThatCannotBeSavedIsNotedAndRecordingGoesOn() {
        val session = Files.createTempDirectory("video").toFile()
        val recorder = AiVideoMaskRecorder()
        val now = System.currentTimeMillis()
        recorder.start("S1", session, now, 0L, "6.5.37", "WIDE")
        // The session folder is gone, so neither the frame nor the summary can be written.
        session.deleteRecursively()
        val snapshot = PerceptionSnapshot(now, 640, 480, 64, 64, null, 0f, null, null, 0f, null, null, 0f, 0f, 5L, 1L)
        recorder.record(snapshot, WideAiPreparedFrame(now, 640, 480, 64, 0.1f, 0f, 8f, ByteArray(64 * 64 * 3)), "P1", null, null, null)
        assertTrue(recorder.status().lastError.orEmpty(), recorder.status().lastError!!.startsWith("FileNotFoundException"))
        assertEquals(0, recorder.status().frameSetsSaved)
    }
}
