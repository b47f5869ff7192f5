/*
 * Exercises the AI controls of the main screen through ScreenDriver, with SimulatedAircraft and
 * the local servers reset before each test. Tests press buttons by their labels and wait for log
 * lines, so a renamed label or changed log text breaks them. aiWideOn is the shared precondition
 * for the perception tests: it switches AI WIDE on and waits for the model's ready line. Results
 * are read from files the app writes, and their paths are cut out of the log text.
 */
package lv.sybevex.poleinspection.ui

import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution
import dji.v5.stub.SimulatedAircraft
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import lv.sybevex.poleinspection.perception.AiFlightModeGate
import lv.sybevex.poleinspection.perception.WideAiTrackingState
import lv.sybevex.poleinspection.servers.LocalServers
import lv.sybevex.poleinspection.ui.ScreenDriver.Companion.START_LAT
import lv.sybevex.poleinspection.ui.ScreenDriver.Companion.START_LON
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiControlsTest {
    private val screen = ScreenDriver()

    @Before
    fun start() {
        LocalServers.start()
        SimulatedAircraft.reset()
    }

    @After
    fun stop() = screen.close()

    private fun aiWideOn() {
        screen.press("AI WIDE: IZSL.")
        screen.awaitLog("AI WIDE STUDENT 640: GATAVS")
    }

    @Test
    fun aiWideFindsThePoleInTheCameraFrameAndTheExportZipHoldsTheAiTest() {
        val activity = screen.launch()
        aiWideOn()
        var left = 30.0
        // Pumps the screen in 0.2 s steps for at most 30 s of simulated time until the latest
        // snapshot reports a locked target. The null-safe call keeps the loop going before the
        // first snapshot exists.
        while (activity.perceptionDiagnostics.latestSnapshot()?.trackingState != WideAiTrackingState.TARGET_LOCKED && left > 0) {
            screen.pump(0.2); left -= 0.2
        }
        val snapshot = activity.perceptionDiagnostics.latestSnapshot()!!
        assertTrue(snapshot.detections.isNotEmpty())
        assertEquals(0.5f, snapshot.poleCenterXNormalized!!, 0.03f)

        screen.press("AI EKSPORTS")
        screen.awaitLog("AI EKSPORTS: /")
        // The log line carries an absolute path. substringAfter drops its leading slash,
        // substringBefore cuts off the text from ' (' onward, and the slash is put back, so 'AI
        // EKSPORTS: /a/b.zip (3)' gives /a/b.zip.
        val zip = File(screen.log().substringAfter("AI EKSPORTS: /").substringBefore(" (").let { "/$it" })
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(entries.toString(), entries.any { it.endsWith("/AI_TEST/ai_events.csv") })
        assertTrue(entries.any { "/AI_TEST/detections/" in it && it.endsWith(".jpg") })
        // The export ended the session: the switch reads off and the model no longer watches.
        assertTrue("AI WIDE: IZSL." in screen.screenText())
        assertEquals(AiFlightModeGate.Mode.LEGACY, activity.aiFlightModeGate.mode)
    }

    @Test
    fun aiVideoStartAndStopLeaveASessionFolderWithTelemetryAndMasks() {
        screen.launch()
        aiWideOn()
        screen.press("AI VIDEO: IZSL.")
        screen.awaitLog("AI VIDEO: ieraksts sākts")
        assertTrue(SimulatedAircraft.isRecording())
        screen.pump(2.5)
        screen.press("AI VIDEO: REC")
        screen.awaitLog("AI VIDEO: apturēts")

        assertFalse(SimulatedAircraft.isRecording())
        // Takes the text after the last stop line, then after its last '| ', up to the end of that
        // line; this is where the stop log puts the session folder.
        val session = File(screen.log().substringAfterLast("AI VIDEO: apturēts").substringAfterLast("| ").substringBefore("\n"))
        assertTrue(File(session, "telemetry.csv").readLines().size > 5)
        assertTrue(session.walkTopDown().any { it.path.contains("video_masks") && it.name.endsWith(".png") })
        // The camera's report of the recorded video file is listed with the session.
        val media = File(session, "generated_media.csv").readLines()
        // Two lines are expected: the first line and one row for the recorded video.
        assertEquals(media.toString(), 2, media.size)
        assertTrue(media[1], "\"MP4\",1," in media[1])

        // A photo just after the stop is listed too; the summary keeps the stop's camera and mask
        // figures, also once the next capture has started.
        screen.press("FOTO")
        var left = 20.0
        // Waits up to 20 s of simulated time for a third line, which is the photo's row.
        while (File(session, "generated_media.csv").readLines().size < 3 && left > 0) { screen.pump(0.2); left -= 0.2 }
        var summary = JSONObject(File(session, "video_session.json").readText())
        assertEquals("GENERATED_MEDIA_AFTER_STOP", summary.getString("reason"))
        assertFalse(summary.toString(), summary.isNull("camera_recording") || summary.isNull("mask_frame_sets_saved"))
        screen.press("AI VIDEO: IZSL.")
        left = 20.0
        // Splitting on the start line gives three parts once that line has been logged twice. So
        // this loop waits for the second recording to start before the summary is read again.
        while (screen.log().split("AI VIDEO: ieraksts sākts").size < 3 && left > 0) { screen.pump(0.2); left -= 0.2 }
        summary = JSONObject(File(session, "video_session.json").readText())
        assertEquals("GENERATED_MEDIA_AFTER_STOP", summary.getString("reason"))
    }

    @Test
    fun wireFollowFliesTheAircraftAlongTheWireAndStopsAtThePoleSeenInA4to3Frame() {
        screen.launch()
        // Places pole P-1001 9 m north of the start point and P-1002 49 m north of it.
        val (poleLat, poleLon) = screen.north(9.0)
        val (nextLat, nextLon) = screen.north(49.0)
        screen.importPoles(Triple("P-1001", poleLat, poleLon), Triple("P-1002", nextLat, nextLon))
        screen.takeOff()
        SimulatedAircraft.setPosition(START_LAT, START_LON, 30.0)
        screen.press("AI: IZSL.")
        // The operator starts once the model sees the pole ahead.
        screen.awaitLog("AI WIDE TARGET_LOCKED")
        screen.press("AI: UZ STABU")

        // The stand-in camera's 640x480 frame: the pole's confidence reaches the arrival threshold.
        screen.awaitLog("AI UZ STABU: kandidāts sasniegts; hover + NADIR", 60.0)
        // 4.0 / 111_320 degrees of latitude is 4 m at 111,320 m per degree, so the aircraft must
        // have moved at least 4 m north. On failure, the last 2000 log characters are shown.
        assertTrue(screen.log().takeLast(2000), SimulatedAircraft.latitude() >= START_LAT + 4.0 / 111_320.0)
        // A tolerance of 1 / 60_000 degrees keeps the longitude within about a metre of the start
        // line.
        assertEquals(START_LON, SimulatedAircraft.longitude(), 1.0 / 60_000.0)
    }

    @Test
    fun aiFlightWithoutAnRtkFixIsRefusedWithItsMessage() {
        screen.launch()
        screen.importPoles(Triple("P-1001", screen.north(40.0).first, START_LON))
        screen.press("AI: UZ STABU")
        screen.awaitLog("AI UZ STABU: vispirms ieslēdz AI ON")

        // The first refusal comes before AI is on. Once AI is on, the FLOAT solution is the
        // remaining condition to refuse on, and its name appears in the message.
        SimulatedAircraft.setRtkSolution(RTKPositioningSolution.FLOAT)
        screen.press("AI: IZSL.")
        screen.press("AI: UZ STABU")
        screen.awaitLog("AI UZ STABU apturēts: UZ STABU start: RTK nav FIX (FLOAT)")
    }

    @Test
    fun downwardVisionSwitchesTheAglCardBetweenDjiPictureAndScanGrid() {
        val activity = screen.launch()
        // Refused while the aircraft is away: the card keeps its scan grid.
        SimulatedAircraft.setConnected(false)
        screen.press("DOWN VISION: IZSL.")
        screen.awaitLog("DOWN VISION DIRECTION ERROR")
        assertTrue(activity.downwardScanView.scanGridShown)

        SimulatedAircraft.setConnected(true)
        screen.press("DOWN VISION: IZSL.")
        screen.awaitLog("DOWN VISION: DJI Vision Assist DOWN ieslēgts AGL kartītē")
        assertFalse(activity.downwardScanView.scanGridShown)
        assertTrue(activity.downwardVisionStreamReceiving)

        screen.press("DOWN VISION: IESL.")
        screen.awaitLog("DOWN VISION: izslēgts")
        assertTrue(activity.downwardScanView.scanGridShown)
    }
}
