package lv.sybevex.poleinspection.diagnostics

import java.util.zip.ZipFile
import lv.sybevex.poleinspection.model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FlightDynamicsDiagnosticsTest {
    private val diagnostics = FlightDynamicsDiagnostics(RuntimeEnvironment.getApplication())

    @Test
    fun recordedSessionIsExportedAsZip() {
        val started = diagnostics.start("LV 123")
        assertTrue(started.enabled)
        repeat(3) { i ->
            diagnostics.record("INSPECTION_TRANSIT", 1.0, 0.5, 0.0, 10.0, 0.9, 0.4, null, GeoPoint(56.9, 24.1, 30.0 + i), 90.0, 5.0 - i)
        }
        val stopped = diagnostics.stop()
        assertFalse(stopped.enabled)
        assertEquals(3L, stopped.samples)
        // After stop nothing more is recorded.
        diagnostics.record("HOVER", 0.0, 0.0, 0.0, 0.0, null, null, null, null, null, null)

        val export = diagnostics.exportLatest()
        ZipFile(export.archiveFile).use { zip ->
            val entry = zip.entries().toList().single()
            assertEquals("${started.directory!!.name}/samples.csv", entry.name)
            val lines = zip.getInputStream(entry).bufferedReader().readLines()
            assertEquals(4, lines.size)
            assertTrue(lines[1].contains(",INSPECTION_TRANSIT,1.000,0.500,0.000,10.000,0.900,0.400,,56.90000000,24.10000000,30.000,90.000,5.000"))
        }
        assertEquals(64, export.sha256.length)
    }

    @Test
    fun exportWithoutRecordingFails() {
        val error = diagnostics.runCatching { exportLatest() }.exceptionOrNull()
        assertEquals("Nav neviena lidojuma dinamikas diagnostikas ieraksta", error?.message)
    }
}
