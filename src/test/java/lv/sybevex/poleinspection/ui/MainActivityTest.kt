/*
 * Checks the main screen's start-up, update, keep-alive, flight and diagnostics paths through
 * ScreenDriver, with SimulatedAircraft and the local servers reset before each test. The update
 * tests give LocalServers an APK file with a version code and name. They launch without dismissing
 * the start-up dialog and then act on that dialog. The flight tests take off first, press control
 * buttons and wait on log lines; some poll SimulatedAircraft state in fixed pump steps within a
 * time budget. The keep-alive test builds the service itself from the intent the activity started.
 */
package lv.sybevex.poleinspection.ui

import android.content.Intent
import dji.v5.stub.SimulatedAircraft
import java.io.File
import lv.sybevex.poleinspection.runtime.InspectionKeepAliveService
import lv.sybevex.poleinspection.runtime.InspectionRuntime
import lv.sybevex.poleinspection.servers.LocalServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val screen = ScreenDriver()

    @Before
    fun start() {
        LocalServers.start()
        SimulatedAircraft.reset()
    }

    @After
    fun stop() = screen.close()

    /**
     * Writes the bytes to a new temporary .apk file for LocalServers to serve.
     */
    private fun apk(bytes: ByteArray) = File.createTempFile("update", ".apk").apply { writeBytes(bytes) }

    @Test
    fun appStartsWithMainScreenDjiInitAndTheServersVersionThenConnectReportsTheRefusedRegistration() {
        LocalServers.setApk(apk(ByteArray(2048) { 1 }), 65037, "6.5.37")
        // dismissStartup = false keeps the start-up dialog open so its server version line can be
        // read.
        screen.launch(dismissStartup = false)
        val labels = screen.screenText()
        listOf("L1", "L2", "L3", "S2", "R1", "TAP → LIDOT", "PAUZE").forEach { assertTrue(it, it in labels) }
        assertTrue(screen.log(), "DJI SDK" in screen.log())
        assertTrue(screen.dialogText().contains("Serverī pieejama: v6.5.37"))

        screen.dialog().dismiss()
        screen.press("SAVIENOT DJI")
        screen.awaitLog("DJI CONNECT ERROR: DJI reģistrācija nav izdevusies")
    }

    @Test
    fun aNewerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        // Serves 300,000 bytes in a repeating 0..250 pattern. The cached file checked below must
        // have exactly this length.
        LocalServers.setApk(apk(ByteArray(300_000) { (it % 251).toByte() }), 65038, "6.5.38")
        // Lets the app request package installs, a precondition for the installer intent checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val activity = screen.launch(dismissStartup = false)
        assertTrue(screen.dialogText().contains("Serverī pieejama: v6.5.38"))
        screen.pressInDialog("ATJAUNOT UZ v6.5.38")
        screen.pressInDialog("LEJUPIELĀDĒT")
        screen.pump(3.0)

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The cached file name carries the version code 65038 that was passed to setApk.
        assertEquals(300_000L, File(activity.cacheDir, "updates/pole-inspection-65038.apk").length())
    }

    @Test
    fun anApkThatDoesNotMatchTheManifestsSha256IsRefused() {
        val file = apk(ByteArray(4096) { 1 })
        LocalServers.setApk(file, 65038, "6.5.38")
        // The file is rewritten after setApk, so the downloaded bytes no longer match the SHA-256
        // the manifest states.
        file.writeBytes(ByteArray(4096) { 2 })
        val activity = screen.launch(dismissStartup = false)
        screen.pressInDialog("ATJAUNOT UZ v6.5.38")
        screen.pressInDialog("LEJUPIELĀDĒT")
        screen.pump(3.0)

        assertTrue(screen.dialogText().contains("APK SHA-256 pārbaude neizdevās"))
        // No installer activity may be started after the failed check.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun keepAliveStartsTheServiceWhoseNotificationShowsHealthAndWhoseStopActionEndsIt() {
        val activity = screen.launch()
        screen.press("KEEP-ALIVE: IZSL.")
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(InspectionKeepAliveService.ACTION_START, start.action)

        // Robolectric records started services without running them. So the service is built from
        // the recorded intent and given start id 1.
        val service = Robolectric.buildService(InspectionKeepAliveService::class.java, start).create().startCommand(0, 1)
        val text = shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence("android.text").toString()
        assertTrue(text, text.startsWith("RTK=") && "| NET=" in text && "| LASER=" in text)

        // The same service then gets an ACTION_STOP intent as start id 2. It must stop itself and
        // clear the operator's keep-alive request.
        service.withIntent(Intent(activity, InspectionKeepAliveService::class.java).setAction(InspectionKeepAliveService.ACTION_STOP))
            .startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(InspectionRuntime.isOperatorKeepAliveRequested())
        screen.pump(1.0)
        assertTrue("KEEP-ALIVE: IZSL." in screen.screenText())
    }

    @Test
    fun takeOffReachesAHoverAndLandingBringsTheAircraftDown() {
        screen.launch()
        screen.takeOff()
        assertTrue(SimulatedAircraft.isFlying())
        assertTrue(SimulatedAircraft.altitude() > 1.5)

        screen.press("NOSĒSTIES")
        screen.awaitLog("LANDING: auto landing started")
        var left = 40.0
        // Polls in 0.5 s steps for at most 40 s of simulated time until the aircraft is on the
        // ground.
        while (SimulatedAircraft.isFlying() && left > 0) { screen.pump(0.5); left -= 0.5 }
        assertFalse(SimulatedAircraft.isFlying())
    }

    @Test
    fun safeHomeIsSetAndReturnHomeFliesBackToIt() {
        screen.launch()
        screen.takeOff()
        screen.press("DROŠĀ MĀJA ŠEIT")
        screen.awaitLog("SAFE HOME SET")
        // PAUZE hands the sticks to the remote; RTH takes them back.
        screen.press("PAUZE")
        screen.awaitLog("Mission paused.")
        val homeLat = SimulatedAircraft.latitude()
        // 0.0003 degrees of latitude moves the aircraft about 33 m north at 111,320 m per degree.
        // The 0.00002-degree tolerance below is about 2.2 m.
        SimulatedAircraft.setPosition(homeLat + 0.0003, SimulatedAircraft.longitude(), SimulatedAircraft.altitude())

        screen.press("RTH")
        screen.awaitLog("APP CONTROL: returned to safe home", 90.0)
        assertEquals(homeLat, SimulatedAircraft.latitude(), 0.00002)
    }

    @Test
    fun appControlHoverHoldAndPauseGiveTheSticksBackToTheRemote() {
        val activity = screen.launch()
        screen.takeOff()
        screen.press("APP CONTROL ON")
        screen.awaitLog("APP CONTROL: enabled")
        assertTrue(SimulatedAircraft.isVirtualStickEnabled())
        screen.press("HOLD ON")
        screen.awaitLog("APP CONTROL: hover hold started")
        screen.press("HOVER")
        screen.awaitLog("APP CONTROL: hover command sent")
        screen.press("HOLD OFF")
        screen.awaitLog("APP CONTROL: hover hold stopped")

        screen.press("PAUZE")
        screen.awaitLog("Mission paused.")
        assertTrue("APP CONTROL: disabled by PAUSE" in screen.log())
        assertFalse(SimulatedAircraft.isVirtualStickEnabled())
        assertTrue(SimulatedAircraft.isFlying())

        // A refused disable shows as an error in the map's flight status, not as disabled.
        SimulatedAircraft.setConnected(false)
        screen.press("APP CONTROL OFF")
        screen.awaitLog("APP CONTROL DISABLE ERROR")
        // flightStatus is private, so it is read by reflection from the route preview view.
        val flightStatus = RoutePreviewView::class.java.getDeclaredField("flightStatus").apply { isAccessible = true }
        assertTrue(flightStatus.get(activity.routePreviewView).toString().startsWith("APP CONTROL DISABLE ERROR"))
    }

    @Test
    fun groundTestNorthMovesTheAircraftNorth() {
        screen.launch()
        screen.takeOff()
        val startLat = SimulatedAircraft.latitude()
        screen.press("N")
        screen.awaitLog("GROUND TEST: commanded NORTH +0.3 m/s for 2s")
        // Only the direction is checked. At 0.3 m/s for 2 s the move would be about 0.6 m.
        assertTrue(SimulatedAircraft.latitude() > startLat)
    }

    @Test
    fun flightDynamicsDiagnosticsRecordAndExportAZip() {
        screen.launch()
        screen.takeOff()
        screen.press("DIAG: IZSL.")
        screen.awaitLog("DIAG: ")
        screen.pump(1.0)
        screen.press("DIAG: IESL.")
        screen.pump(0.5)
        screen.press("DIAG EKSPORTS")
        screen.awaitLog("DIAG EKSPORTS: ")
        // The zip path is the log text after the prefix and before ' ('.
        val zip = File(screen.log().substringAfter("DIAG EKSPORTS: ").substringBefore(" ("))
        assertTrue(zip.name.endsWith(".zip") && zip.length() > 0)
    }
}
