package lv.sybevex.poleinspection.perception

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // PoleInspectionApp is not in the build yet
class WideAiSessionRecorderTest {
    @Test
    fun recordsASnapshotAndExportsTheMissionZip() {
        val mission = File(Files.createTempDirectory("ai").toFile(), "mission_20260101_120000")
        val recorder = WideAiSessionRecorder(RuntimeEnvironment.getApplication())
        recorder.start(mission, "6.5.37", "P1", "01_NADIR_CENTER")
        val pole = WideAiDetection(WideAiClass.TARGET_POLE, 0.8f, 0.6f, 0.2f, 0.7f, 0.9f, 0.65f, 0.55f, 0.02f)
        val snapshot = PerceptionSnapshot(
            System.currentTimeMillis(), 640, 640, 640, 640, null, 0f, null, 0.65f, 0.8f, 0.65f, 0.55f, 0.8f, 0f, 9L, 1L,
            trackingState = WideAiTrackingState.TARGET_LOCKED,
            detections = listOf(pole),
            classSummaries = mapOf(WideAiClass.TARGET_POLE to WideAiClassSummary(1, 0.8f)),
        )
        recorder.record(snapshot, WideAiPreparedFrame(1L, 640, 640, 640, 1f, 0f, 0f, ByteArray(640 * 640 * 3)), "P1", "01_NADIR_CENTER")

        val export = recorder.finishAndExport()

        assertEquals(1L, export.framesRecorded)
        assertTrue(export.archiveFile.name.startsWith("SYBEVEX_AI_TEST_"))
        val entries = ZipFile(export.archiveFile).use { zip -> zip.entries().toList().map { it.name } }
        for (name in listOf("ai_events.csv", "ai_runtime.log", "ai_summary.json", "test_info.txt", "export_info.txt")) {
            assertTrue(name, "mission_20260101_120000/AI_TEST/$name" in entries)
        }
        assertTrue(entries.any { it.startsWith("mission_20260101_120000/AI_TEST/detections/") && it.endsWith(".jpg") })
        val events = File(mission, "AI_TEST/ai_events.csv").readLines()
        assertTrue(events[1].contains("TARGET_LOCKED") && events[1].contains("target_pole|0.8"))
    }
}
