/*
 * Covers pole import and selection, route planning, flying between poles, tap-to-fly, the
 * parameter form and the far-pole guard, all on the main screen against SimulatedAircraft and the
 * local servers. The pole helper places a named pole a given number of metres north of the start
 * point through ScreenDriver.north. Several tests set a pole top with setPole and then hover 2.5 m
 * above it with the gimbal down; L1 and the automatic L1 window react to that state. Status text
 * comes from the lookup against the local server.
 */
package lv.sybevex.poleinspection.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import dji.v5.stub.SimulatedAircraft
import java.io.File
import java.util.zip.ZipFile
import lv.sybevex.poleinspection.servers.LocalServers
import lv.sybevex.poleinspection.ui.ScreenDriver.Companion.START_LAT
import lv.sybevex.poleinspection.ui.ScreenDriver.Companion.START_LON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PoleWorkflowTest {
    private val screen = ScreenDriver()

    @Before
    fun start() {
        LocalServers.start()
        SimulatedAircraft.reset()
    }

    @After
    fun stop() = screen.close()

    private fun pole(id: String, northM: Double) = screen.north(northM).let { (lat, lon) -> Triple(id, lat, lon) }

    @Test
    fun importedPolesAreChosenWithTheirServerStatusAndTheActiveOneIsExported() {
        screen.launch()
        screen.importPoles(pole("P-1001", 20.0), pole("P-1002", 40.0))
        screen.pump(1.0)
        // The first imported pole is active at the start, so its server status shows before any
        // choice is made.
        assertTrue(screen.screenText(), "Statuss serverī: done · foto: 9" in screen.screenText())

        screen.press("IZVĒLĒTIES STABU")
        // Index 1 picks the second imported pole, P-1002.
        screen.chooseInDialog(1)
        screen.awaitLog("STATUSS P-1002: pending")
        assertTrue("Statuss serverī: pending · foto: 0" in screen.screenText())

        screen.press("KMZ EKSPORTS")
        screen.awaitLog("KMZ EKSPORTS: ")
        val path = screen.log().substringAfter("KMZ EKSPORTS: ").substringBefore("\n")
        assertTrue(ZipFile(File(path)).entries().toList().isNotEmpty())
    }

    @Test
    fun centreL1AndL2PlanTheRouteOverTheHoveredPole() {
        screen.launch()
        screen.importPoles(pole("P-1001", 0.0))
        SimulatedAircraft.setPole(START_LAT, START_LON, 10.0)
        screen.takeOff()
        screen.press("APP CONTROL OFF")
        SimulatedAircraft.setPosition(START_LAT, START_LON, 12.5)
        gimbalNadir()
        screen.pump(1.0)

        screen.press("CENTRS")
        screen.awaitLog("Center saved for P-1001")
        screen.press("L1")
        screen.awaitLog("CENTER+RNG+PREVIEW OK")
        // A 10 m pole with the aircraft at 12.5 m leaves 12.5 - 10 = 2.50 m to the cap.
        assertTrue(screen.log(), "rngToCap=2.50 m" in screen.log())
        screen.press("L2")
        screen.awaitLog("CENTER+PROFILE+PREVIEW OK")
    }

    @Test
    fun s2FliesToThePoleR1ToTheNextAndTheRngWindowStartsL1AndTheInspectionOnItsOwn() {
        val activity = screen.launch()
        screen.importPoles(pole("P-1001", 15.0), pole("P-1002", 30.0))
        val (lat2, lon2) = screen.north(30.0)
        SimulatedAircraft.setPole(lat2, lon2, 10.0)
        screen.takeOff()

        screen.press("S2")
        screen.pump(1.0)
        screen.pressInDialog("Lidot ar (30.0 m)")
        screen.awaitLog("AIZLIDOTS: P-1001", 120.0)
        // 15.0 / 111_320 degrees is 15 m north, where the first pole is. The 0.00002-degree
        // tolerance allows about 2.2 m.
        assertEquals(START_LAT + 15.0 / 111_320.0, SimulatedAircraft.latitude(), 0.00002)

        screen.press("R1")
        screen.awaitLog("AIZLIDOTS: P-1002", 120.0)
        screen.awaitLog("AUTO L1 GAIDA")

        // The operator brings the aircraft down over the pole top with the gimbal straight down.
        SimulatedAircraft.setPosition(lat2, lon2, 12.5)
        gimbalNadir()
        screen.awaitLog("AUTO L1: RNG=2.50 m logā")
        screen.awaitLog("AUTO L3: L1 aprēķins pabeigts")
        screen.awaitLog("INSPECTION: mission complete", 300.0)
        val rows = File(activity.photoLogWriter.currentMissionFolderPath(), "photo_log.csv").readLines().drop(1)
        // Every photo the simulation took must have one photo log row after the first line, and
        // the inspection must take at least nine.
        assertEquals(SimulatedAircraft.photos().size, rows.size)
        assertTrue(rows.size >= 9)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    fun tapFlyFliesToTheGroundPointUnderTheTouch() {
        val activity = screen.launch()
        screen.takeOff()
        screen.press("MISIJA")
        screen.press("TAP → LIDOT")
        screen.awaitLog("TAP FLY: WIDE + NADIR gatavs")

        // The MISIJA row leaves the camera view its height, so it can be touched.
        val camera = activity.cameraReticleView.parent as View
        assertTrue(camera.height > 0)
        // The touch is at 90 % of the camera view's width and half its height. The test expects
        // the flight to end farther east than it began.
        val x = camera.width * 0.9f
        val y = camera.height / 2f
        val now = SystemClock.uptimeMillis()
        // A down event and an up event 50 ms apart at the same point form a tap.
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        screen.pump(1.0)
        assertTrue("Lidot uz pieskāriena punktu?" in screen.dialogText())
        val startLon = SimulatedAircraft.longitude()
        screen.pressInDialog("LIDOT")
        screen.awaitLog("TAP FLY: mērķis sasniegts", 60.0)
        assertTrue(SimulatedAircraft.longitude() > startLon)
    }

    @Test
    fun theParameterFormFillsAHeightProfileAndSavesItIntoTheFlightParams() {
        val activity = screen.launch()
        screen.press("PARAMETRI")
        val spinner = screen.views(screen.dialog().window!!.decorView).filterIsInstance<Spinner>().single()
        // Selects position 2 by calling the spinner's listener directly. Saving must then store
        // the 4.0, 6.0 and 0.5 that this choice fills in.
        spinner.onItemSelectedListener!!.onItemSelected(spinner as AdapterView<*>, null, 2, 2)
        screen.pressInDialog("SAGLABĀT")

        assertEquals(4.0, activity.flightParams.plannedHeightAbovePoleM, 0.0)
        assertEquals(6.0, activity.flightParams.nadirFrameWidthM, 0.0)
        assertEquals(0.5, activity.flightParams.bottomTargetUpCorrectionM, 0.0)
    }

    @Test
    fun s2ToAPoleFartherThan1500mOnlyWarns() {
        screen.launch()
        screen.importPoles(pole("P-2001", 2_000.0))
        screen.takeOff()
        screen.press("S2")
        // 2,000 m is beyond 1,500 m, so S2 logs the block with the distance in km and shows the
        // warning dialog.
        screen.awaitLog("LIDOJUMS BLOĶĒTS: stabs P-2001 ir 2.00 km attālumā")
        assertTrue("Mērķis ir pārāk tālu" in screen.dialogText())
    }
}
