package lv.sybevex.poleinspection.perception

import android.os.Looper
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // PoleInspectionApp is not in the build yet
class DjiPerceptionDiagnosticsTest {
    @Test
    fun locksOnThePoleInTheCameraStreamAndExportsTheAiTestZip() {
        val app = RuntimeEnvironment.getApplication()
        // Connects the stand-in's product; its plain frame has a dark pole at x = 320 of 640 and a wire.
        SDKManager.getInstance().init(app, object : SDKManagerCallback {
            override fun onRegisterSuccess() {}
            override fun onRegisterFailure(error: IDJIError) {}
            override fun onProductDisconnect(productId: Int) {}
            override fun onProductConnect(productId: Int) {}
            override fun onProductChanged(productId: Int) {}
            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {}
            override fun onDatabaseDownloadProgress(current: Long, total: Long) {}
        })
        val mission = File(Files.createTempDirectory("ai").toFile(), "mission_20260101_120000")
        val snapshots = mutableListOf<PerceptionSnapshot>()
        val diagnostics = DjiPerceptionDiagnostics(
            app, { "P1" }, { "01_NADIR_CENTER" }, { mission }, { "6.5.37" }, { "WIDE" }, { 1.0 },
            { snapshots += it }, {},
        )

        assertTrue(diagnostics.start().isSuccess)
        // Frames come from the stand-in's ticker; the fake clock moves so the 4 fps gate lets them in.
        var waits = 0
        while (snapshots.lastOrNull()?.trackingState != WideAiTrackingState.TARGET_LOCKED && waits++ < 600) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val locked = snapshots.last()
        assertEquals(WideAiTrackingState.TARGET_LOCKED, locked.trackingState)
        assertEquals(0.5f, locked.poleCenterXNormalized!!, 0.02f)
        val export = diagnostics.finishAiTestAndExport().getOrThrow()
        assertTrue(export.framesRecorded >= 3)
        val entries = ZipFile(export.archiveFile).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue("mission_20260101_120000/AI_TEST/ai_events.csv" in entries)
        assertTrue("mission_20260101_120000/AI_TEST/ai_summary.json" in entries)
        assertTrue(entries.any { it.startsWith("mission_20260101_120000/AI_TEST/detections/") && it.endsWith("_target_locked.jpg") })
        diagnostics.close()
    }
}
