/*
 * Runs whole inspection steps on the main screen against SimulatedAircraft and the local servers,
 * both reset before each test. l1OverPole is the shared set-up: it imports one pole at the start
 * point and gives the simulation a pole of the requested height there. It then hovers 2.5 m above
 * the pole top with the gimbal down, runs L1 and shifts the aircraft sideways. The L3 tests depend
 * on that shift for their ground measurement. The obstacle test answers the same prompt three
 * times, each after a fresh N press.
 */
package lv.sybevex.poleinspection.ui

import dji.v5.stub.SimulatedAircraft
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class InspectionMissionTest {
    private val screen = ScreenDriver()

    @Before
    fun start() {
        LocalServers.start()
        SimulatedAircraft.reset()
    }

    @After
    fun stop() = screen.close()

    /** Hover 2.5 m over a pole of [poleHeightM] with the gimbal down, then L1 plans the route. */
    private fun l1OverPole(poleHeightM: Double): MainActivity {
        val activity = screen.launch()
        screen.importPoles(Triple("P-1001", START_LAT, START_LON))
        SimulatedAircraft.setPole(START_LAT, START_LON, poleHeightM)
        screen.takeOff()
        screen.press("APP CONTROL OFF")
        SimulatedAircraft.setPosition(START_LAT, START_LON, poleHeightM + 2.5)
        gimbalNadir()
        screen.pump(1.0)
        screen.press("L1")
        screen.awaitLog("CENTER+RNG+PREVIEW OK")
        // The hover drifts off the pole's axis, so the downward sensor sees the ground below.
        SimulatedAircraft.setPosition(START_LAT, START_LON + 3.0 / 60_750.0, poleHeightM + 2.5)
        screen.pump(1.0)
        return activity
    }

    @Test
    fun l3MeasuresTheGroundAndNextAndPreviousPointSteerTheRunningInspection() {
        l1OverPole(10.0)
        screen.press("L3")
        screen.awaitLog("GROUND OK: ")
        // A 10 m pole lies inside the accepted range, so the measured height is used as is.
        assertTrue(screen.log(), "STABS=10.00 m (MĒRĪTS)" in screen.log())
        screen.awaitLog("PHOTO LOG: #1", 120.0)
        screen.press("NĀKAMAIS PUNKTS (9)")
        screen.awaitLog("INSPECTION: pieprasīts nākamais inspekcijas punkts")
        screen.press("IEPRIEKŠĒJAIS")
        screen.awaitLog("INSPECTION: lidojam uz iepriekšējo punktu")
        screen.press("PAUZE")
        screen.awaitLog("Mission paused.")
    }

    @Test
    fun aGroundDistanceOutsideTheValidRangeFallsBackTo10m() {
        l1OverPole(15.8)
        screen.press("L3")
        // 15.8 m is above the 8–15 m range named in the message, so the pole height falls back to
        // 10.00 m.
        screen.awaitLog("GROUND FALLBACK: STABS=10.00 m | Izmērītais garums 15.80 m ārpus 8–15 m")
        screen.press("PAUZE")
        screen.awaitLog("Mission paused.")
    }

    @Test
    fun aManualPhotoAddsItsPhotoLogRow() {
        val activity = screen.launch()
        screen.takeOff()
        screen.press("FOTO")
        screen.awaitLog("PHOTO OK: order=1")
        // drop(1) skips the first line, leaving exactly one row for the one photo taken.
        val rows = File(activity.photoLogWriter.currentMissionFolderPath(), "photo_log.csv").readLines().drop(1)
        assertEquals(1, rows.size)
        assertEquals(1, SimulatedAircraft.photos().size)
    }

    @Test
    fun anObstacleRaisesTheSafetyPromptAndEachAnswerDoesWhatItSays() {
        screen.launch()
        screen.takeOff()
        SimulatedAircraft.setHorizontalObstacle(0.5)

        // Each N press meets the obstacle set above. The 2 s pump lets the prompt open before an
        // answer is pressed.
        screen.press("N")
        screen.pump(2.0)
        screen.pressInDialog("PĀRTRAUKT")
        screen.awaitLog("GROUND TEST NORTH ERROR")

        screen.press("N")
        screen.pump(2.0)
        screen.pressInDialog("MANUĀLĀ VADĪBA")
        screen.awaitLog("GROUND TEST NORTH ERROR: GROUND TEST: operators pārņēma vadību")
        assertTrue("MANUĀLĀ VADĪBA — SAFETY HOLD" in screen.screenText())

        screen.press("N")
        screen.pump(2.0)
        screen.pressInDialog("TURPINĀT")
        screen.pump(0.5)
        assertTrue("PIESARDZĪGI TURPINĀM" in screen.screenText())
    }
}
