package lv.sybevex.poleinspection.dji

import android.os.Looper
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.stub.SimulatedAircraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import lv.sybevex.poleinspection.keystore.AndroidKeyStoreStandIn
import lv.sybevex.poleinspection.model.FlightSafetyEvent
import lv.sybevex.poleinspection.model.FlightSafetyOperatorDecision
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.InspectionRuntimeEvent
import lv.sybevex.poleinspection.model.InspectionRuntimeEventType
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.PoleLengthMeasurementSource
import lv.sybevex.poleinspection.util.GeoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DjiMsdkGatewayTest {
    private lateinit var gateway: DjiMsdkGateway

    @Before
    fun setUp() {
        SimulatedAircraft.reset()
        val app = RuntimeEnvironment.getApplication()
        DjiSdkInitializer.init(app)
        gateway = DjiMsdkGateway(app)
    }

    // A gateway's hover hold keeps commanding the one simulated aircraft until it is released.
    @After
    fun tearDown() {
        gateway.stopRuntimeMonitoring()
        runBlocking { gateway.disableAppControl() }
    }

    // The stand-in delivers listener updates on the main looper, so it is idled while the gateway works.
    private fun <T> start(block: suspend () -> T): Deferred<T> = CoroutineScope(Dispatchers.Default).async { block() }

    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun <T> fly(block: suspend () -> T): T {
        val job = start(block)
        waitFor(60_000) { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun here() = GeoPoint(SimulatedAircraft.latitude(), SimulatedAircraft.longitude(), SimulatedAircraft.altitude())

    private fun takeOff() = assertTrue(fly { gateway.startAutoTakeoffToHover2m() }.isSuccess)

    @Test
    fun takeoffHoversAtClimbedAltitudeAndLandingLands() {
        takeOff()
        Thread.sleep(700)
        assertEquals(2.0, SimulatedAircraft.altitude(), 0.35)
        assertTrue(SimulatedAircraft.isFlying())

        assertTrue(fly { gateway.startAutoLanding() }.isSuccess)
        SimulatedAircraft.advanceTime(5.0)
        assertFalse(SimulatedAircraft.isFlying())
    }

    @Test
    fun velocityCommandsMoveByVelocityTimesSeconds() {
        takeOff()
        val start = here()
        gateway.startFlightDynamicsDiagnostics("P1").getOrThrow()
        assertTrue(fly { gateway.sendGroundVelocityForSeconds(1.0, 0.5, 1.0) }.isSuccess)
        assertTrue(gateway.stopFlightDynamicsDiagnostics().getOrThrow().samples >= 5)
        assertTrue(gateway.exportLatestFlightDynamicsDiagnostics().getOrThrow().sizeBytes > 0)
        val end = here()
        val north = GeoUtils.distanceMeters(start, GeoPoint(end.lat, start.lon, 0.0))
        val east = GeoUtils.distanceMeters(start, GeoPoint(start.lat, end.lon, 0.0))
        assertEquals(1.0, north, 0.25)
        assertEquals(0.5, east, 0.25)

        assertTrue(fly { gateway.sendVerticalVelocityForSeconds(1.0, 1.0) }.isSuccess)
        assertEquals(end.altM + 1.0, SimulatedAircraft.altitude(), 0.25)
    }

    @Test
    fun returnToSafeHomeFliesBackToTheStoredPoint() {
        takeOff()
        val home = here()
        assertTrue(fly { gateway.setSafeHomeFromCurrentPosition() }.isSuccess)
        fly { gateway.sendGroundVelocityForSeconds(1.5, 0.0, 1.0) }
        assertTrue(GeoUtils.distanceMeters(home, here()) > 1.0)

        assertTrue(fly { gateway.returnToSafeHome() }.isSuccess)
        assertTrue(GeoUtils.distanceMeters(home, here()) <= 0.5)
    }

    @Test
    fun returnToSafeHomeWithoutHomeFails() {
        val result = fly { gateway.returnToSafeHome() }
        assertEquals("safe home nav iestatīts", result.exceptionOrNull()?.message)
    }

    @Test
    fun flyToApproximatePoleArrivesWithinTolerance() {
        takeOff()
        val pole = Pole("P1", GeoUtils.pointAtDistanceAndBearing(here(), 2.0, 0.0), lineAzimuthDeg = 90.0)
        assertTrue(fly { gateway.flyToApproximatePole(pole, transitAltitudeOverrideM = 3.0) }.isSuccess)
        assertTrue(GeoUtils.distanceMeters(pole.approx, here()) <= 0.5)
        assertEquals(3.0, SimulatedAircraft.altitude(), 0.35)
        assertEquals(-45.0, SimulatedAircraft.gimbalPitch(), 0.5)
    }

    @Test
    fun connectReportsRefusedRegistrationAndConnectedProduct() {
        val message = fly { gateway.connectAndRegister() }.exceptionOrNull()?.message.orEmpty()
        assertTrue(message, "reģistrācija" in message && "registration refused" in message)
        assertTrue(message, message.endsWith("produkts pieslēgts"))
    }

    @Test
    fun rtkProfileIsSavedAndTheNetworkServiceStarted() {
        AndroidKeyStoreStandIn.install()
        val summary = fly { gateway.saveAndStartRtkProfile("SIMM4E00000001", "user", "secret", "VRS-4GNSS") }.getOrThrow()
        assertEquals("VRS-4GNSS", summary.mountPoint)
        assertEquals("VRS-4GNSS", RTKCenter.getInstance().customRTKManager.customNetworkRTKSettings.mountPoint)
        assertTrue(DjiNetworkRtkRecovery.latestDiagnostics().isCorrectionFlowLikelyActive())
    }

    @Test
    fun aiVideoCaptureRecordsUntilStopped() {
        assertTrue(fly { gateway.startAiVideoCapture() }.getOrThrow().recording)
        assertTrue(SimulatedAircraft.isRecording())
        val stopped = fly { gateway.stopAiVideoCapture() }.getOrThrow()
        assertFalse(stopped.recording)
        assertEquals("PHOTO_NORMAL", stopped.cameraMode)
    }

    // Operator parameters without the settle pauses, so the nine shots take seconds.
    private val quickParams = InspectionFlightParams(
        inspectionMinPhotoCommandIntervalMs = 0,
        inspectionCameraReconfigureAfterPhotoMs = 0,
        inspectionCameraSourceSettleMs = 0,
        inspectionCameraZoomSettleMs = 0,
        inspectionCameraAfModeSettleMs = 0,
        inspectionCameraFinalExposureSettleMs = 0,
    )

    // A row of points 0.6 m apart, all looking north at a target 10 m away and 2 m down.
    private fun route(count: Int): List<PhotoWaypoint> {
        val origin = here()
        val target = GeoUtils.pointAtDistanceAndBearing(origin, 10.0, 0.0).copy(altM = origin.altM - 2.0)
        return (0 until count).map { i ->
            PhotoWaypoint(
                name = "P${i + 1}",
                position = GeoUtils.pointAtDistanceAndBearing(origin, 0.6 * i, 90.0).copy(altM = origin.altM),
                headingTarget = target,
                gimbalPitchDeg = -11.3,
            )
        }
    }

    @Test
    fun ninePointRouteTakesNinePhotosWithCaptureEvents() {
        takeOff()
        gateway.setInspectionFlightParams(quickParams)
        val events = CopyOnWriteArrayList<InspectionPhotoCaptureEvent>()
        gateway.setInspectionPhotoCaptureCallback { events += it }
        val route = route(9)

        assertTrue(fly { gateway.uploadAndStartInspection(route) }.isSuccess)
        assertEquals(9, SimulatedAircraft.photos().size)
        assertEquals(route.map { it.name }, events.map { it.waypointName })
        assertTrue(events.all { it.horizontalPositionErrorM <= 0.5 })
    }

    @Test
    fun skipRequestLeavesAnUnreachablePointForTheNextOne() {
        takeOff()
        gateway.setInspectionFlightParams(quickParams)
        val targets = CopyOnWriteArrayList<InspectionMissionTargetEvent?>()
        gateway.setInspectionMissionTargetCallback { targets += it }
        val events = CopyOnWriteArrayList<InspectionRuntimeEvent>()
        gateway.setInspectionRuntimeEventCallback { events += it }
        val near = route(2)
        val far = near[1].copy(name = "FAR", position = GeoUtils.pointAtDistanceAndBearing(here(), 50.0, 180.0).copy(altM = here().altM))
        val run = start { gateway.uploadAndStartInspection(listOf(near[0], far, near[1])) }
        waitFor { targets.any { it?.waypointName == "FAR" } }
        assertTrue(runBlocking { gateway.requestNextInspectionPoint(skipCurrent = true) }.isSuccess)
        waitFor { run.isCompleted }

        assertTrue(runBlocking { run.await() }.isSuccess)
        assertEquals(2, SimulatedAircraft.photos().size)
        assertTrue(events.any { it.type == InspectionRuntimeEventType.POINT_SKIPPED && it.waypointName == "FAR" })
    }

    @Test
    fun manualPhotoIsTakenAndAeUnlocked() {
        assertTrue(fly { gateway.takePhotoNow() }.isSuccess)
        assertEquals(1, SimulatedAircraft.photos().size)
        assertEquals(false, KeyManager.getInstance().getValue(KeyTools.createKey(CameraKey.KeyAELockEnabled)))
    }

    @Test
    fun legacyWaypointRouteIsFlownByDjiAndPhotographed() {
        takeOff()
        gateway.setInspectionFlightParams(InspectionFlightParams(inspectionUseLegacyWaypointHover = true))
        val route = route(3).map { it.copy(hoverSeconds = 0) }

        assertTrue(fly { gateway.uploadAndStartInspection(route) }.isSuccess)
        assertEquals(3, SimulatedAircraft.photos().size)
        assertTrue(GeoUtils.distanceMeters(route.last().position, here()) < 0.1)
        // The uploaded KMZ's two XML files are well-formed.
        val kmz = File(RuntimeEnvironment.getApplication().cacheDir, "waypoints").listFiles()!!.single()
        ZipFile(kmz).use { zip -> zip.entries().toList().forEach { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(it)) } }
    }

    @Test
    fun poleGroundFromDownwardDistanceAndFallbackOutOfRange() {
        SimulatedAircraft.setPosition(56.9496, 24.1052, 12.0)
        val measured = fly { gateway.measurePoleGroundAtCurrentHover(10.5) }.getOrThrow()
        assertEquals(PoleLengthMeasurementSource.DOWNWARD_AGL, measured.source)
        assertEquals(12.0, measured.aglM!!, 0.05)
        assertEquals(10.5, measured.effectivePoleLengthM, 0.05)

        val fallback = fly { gateway.measurePoleGroundAtCurrentHover(20.0) }.getOrThrow()
        assertEquals(PoleLengthMeasurementSource.FALLBACK_10M, fallback.source)
        assertEquals(10.0, fallback.effectivePoleLengthM, 0.0)
    }

    @Test
    fun obstacleHoldRaisesEventAndOperatorDecisionApplies() {
        takeOff()
        val events = CopyOnWriteArrayList<FlightSafetyEvent>()
        gateway.setFlightSafetyEventCallback { events += it }
        SimulatedAircraft.setHorizontalObstacle(0.5)

        val aborted = start { gateway.sendGroundVelocityForSeconds(0.5, 0.0, 1.0) }
        waitFor { events.size == 1 }
        runBlocking { gateway.setFlightSafetyDecision(FlightSafetyOperatorDecision.ABORT) }
        waitFor { aborted.isCompleted }
        assertTrue(runBlocking { aborted.await() }.isFailure)
        // An AI pulse stops at the hold instead of waiting for the operator.
        assertTrue(fly { gateway.sendAiVelocityPulse(0.5, 0.0, 0.0, 0.0, 0.5, 5.0, "P1") }.isFailure)

        val start = here()
        val continued = start { gateway.sendGroundVelocityForSeconds(0.5, 0.0, 1.0) }
        waitFor { events.size == 2 }
        runBlocking { gateway.setFlightSafetyDecision(FlightSafetyOperatorDecision.CONTINUE_TO_TARGET) }
        waitFor { continued.isCompleted }
        assertTrue(runBlocking { continued.await() }.isSuccess)
        assertTrue(GeoUtils.distanceMeters(start, here()) > 0.2)
    }

    @Test
    fun rtkLossDuringInspectionWaitsForRtkOrHandsOverManualControl() {
        takeOff()
        gateway.setInspectionFlightParams(quickParams)
        val events = CopyOnWriteArrayList<InspectionRuntimeEvent>()
        gateway.setInspectionRuntimeEventCallback { events += it }
        gateway.startRuntimeMonitoring()
        waitFor { gateway.rtkHealthSnapshot?.isHealthy == true }
        val route = route(2)

        SimulatedAircraft.setRtkSolution(RTKPositioningSolution.NONE)
        waitFor { gateway.rtkHealthSnapshot?.isHealthy == false }
        val waited = start { gateway.uploadAndStartInspection(route) }
        waitFor { events.any { it.type == InspectionRuntimeEventType.RTK_LOST } }
        assertTrue(runBlocking { gateway.setInspectionRtkLossDecision(true) }.isSuccess)
        SimulatedAircraft.setRtkSolution(RTKPositioningSolution.FIXED_POINT)
        waitFor { events.any { it.type == InspectionRuntimeEventType.RTK_RECOVERED } }
        assertTrue(runBlocking { gateway.setInspectionRtkRecoveryDecision(true) }.isSuccess)
        waitFor { waited.isCompleted }
        assertTrue(runBlocking { waited.await() }.isSuccess)

        events.clear()
        SimulatedAircraft.setRtkSolution(RTKPositioningSolution.NONE)
        waitFor { gateway.rtkHealthSnapshot?.isHealthy == false }
        val manual = start { gateway.uploadAndStartInspection(route) }
        waitFor { events.any { it.type == InspectionRuntimeEventType.RTK_LOST } }
        runBlocking { gateway.setInspectionRtkLossDecision(false) }
        waitFor { manual.isCompleted }
        assertTrue(runBlocking { manual.await() }.exceptionOrNull() is FlightSafetyManualControlException)
        assertFalse(SimulatedAircraft.isVirtualStickEnabled())
    }
}
