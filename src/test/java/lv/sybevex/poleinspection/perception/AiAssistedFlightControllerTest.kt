/*
 * Runs AiAssistedFlightController against HoveringGateway, an in-memory gateway whose altitude
 * follows the vertical velocity pulses. Statuses pass through a blocking queue, so each test polls
 * them in order. The first test shows that wire-follow with FLOAT RTK is accepted, then ends in
 * ABORTED after hovering and releasing app control, without preparing the flight. The second
 * centres on synthetic ring frames and starts the climb to clearance. Switching AI off at the
 * first downward pulse must end in OFF and never report the clearance target reached.
 */
package lv.sybevex.poleinspection.perception

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import lv.sybevex.poleinspection.dji.DjiDroneGateway
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.RtkStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiAssistedFlightControllerTest {
    @Test
    fun wireFollowRefusesWithoutRtkFixAndHovers() {
        val gateway = HoveringGateway(RtkStatus.FLOAT)
        val statuses = LinkedBlockingQueue<AiFlightStatus>()
        val controller = AiAssistedFlightController(gateway, { null }, { null }, { statuses.add(it) }, {}, {})
        controller.activate()

        val pole = Pole("P1", GeoPoint(56.9500, 24.1000, 30.0), 90.0)
        // The call only starts the motion, so it succeeds even without FIX; the refusal arrives
        // later as a status.
        assertTrue(controller.startWireFollow(pole, 30.0).isSuccess)

        // poll gives null after 5 s without a status, and reading state then throws, failing the
        // test instead of hanging.
        var status = statuses.poll(5, TimeUnit.SECONDS)
        while (status.state != AiFlightState.ABORTED) status = statuses.poll(5, TimeUnit.SECONDS)
        assertEquals("AI UZ STABU apturēts: UZ STABU start: RTK nav FIX (FLOAT)", status.message)
        // Only hover and app-control release were called; "prepare" is absent, so wire-follow
        // preparation never started.
        assertEquals(listOf("hover", "app control off"), gateway.calls)
        controller.close()
    }

    @Test
    fun aiOffDuringTheHeightDescentEndsInOffWithoutReportingTheTargetReached() {
        val statuses = LinkedBlockingQueue<AiFlightStatus>()
        lateinit var controller: AiAssistedFlightController
        // The first downward pulse stands for the operator switching AI off.
        val gateway = HoveringGateway(RtkStatus.FIX) { if (it < 0.0) controller.deactivate() }
        var sequence = 0L
        // Each call gives a new snapshot with a higher sequence number.
        val snapshot = {
            PerceptionSnapshot(System.currentTimeMillis(), 320, 240, 320, 240, null, 0f, null, null, 0.9f, 0.5f, 0.5f, 0.9f, 0f, 5L, ++sequence)
        }
        // NADIR frames of rings around the pole top; one metre higher they shrink to 0.9 of their size.
        val startAltM = gateway.altM
        // Rings centred on the image: luma 128 ± 100·sin(r/8), a period of about 50 px. Once the
        // drone is over 0.5 m above its start, r is divided by 0.9, so each ring appears at 0.9 of
        // its radius.
        val frame = {
            val scale = if (gateway.altM > startAltM + 0.5) 0.9 else 1.0
            val luma = ByteArray(320 * 240) { i ->
                val r = kotlin.math.hypot(i % 320 - 159.5, i / 320 - 119.5) / scale
                (128 + 100 * kotlin.math.sin(r / 8.0)).toInt().toByte()
            }
            PerceptionAnalysisFrame(System.currentTimeMillis(), 320, 240, luma)
        }
        controller = AiAssistedFlightController(gateway, snapshot, frame, { statuses.add(it) }, {}, {})
        controller.activate()
        assertTrue(controller.startCentering().isSuccess)
        var status = statuses.poll(5, TimeUnit.SECONDS)
        while (status.state != AiFlightState.CENTERED) status = statuses.poll(5, TimeUnit.SECONDS)
        // The next motion is started only after the centering motion has stopped.
        while (controller.isMotionRunning) Thread.sleep(10)
        assertTrue(controller.startHeightToClearance().isSuccess)

        val seen = mutableListOf<AiFlightState>()
        // Collects states until OFF; a missing status makes poll return null, which fails the
        // test.
        while (AiFlightState.OFF !in seen) seen += statuses.poll(10, TimeUnit.SECONDS).state
        Thread.sleep(500)
        // Waits 500 ms and drains any late statuses, so a TARGET_CLEARANCE reported after OFF
        // would still be caught.
        statuses.mapTo(seen) { it.state }
        assertTrue(seen.toString(), AiFlightState.DESCENDING in seen)
        assertTrue(seen.toString(), AiFlightState.TARGET_CLEARANCE !in seen)
        controller.close()
    }

    /** Test-only gateway: a hovering drone with the given RTK status; vertical AI pulses move it at once. */
    private class HoveringGateway(private val rtk: RtkStatus, private val onVerticalPulse: (Double) -> Unit = {}) : DjiDroneGateway {
        val calls = mutableListOf<String>()
        // Written by the pulse method and read by the frame lambda, which may run on different
        // threads.
        @Volatile var altM = 30.0
        // Result for every gateway call these tests do not expect: a failure with
        // UnsupportedOperationException.
        private fun <T> no(): Result<T> = Result.failure(UnsupportedOperationException())

        override suspend fun getDroneState() =
            Result.success(DroneState(GeoPoint(56.9496, 24.1000, altM), 0.0, 0.0, rtk, 0.02, -90.0))
        override suspend fun prepareAiNadirCamera(): Result<Unit> = Result.success(Unit)
        override suspend fun holdAiHover(): Result<Unit> = Result.success(Unit)
        override suspend fun sendAiVelocityPulse(
            northVelocityMs: Double, eastVelocityMs: Double, verticalVelocityMs: Double, yawRateDegS: Double,
            seconds: Double, remainingDistanceM: Double, targetLabel: String?,
        ): Result<Unit> {
            // Altitude changes by velocity × duration; a negative vertical velocity lowers it.
            altM += verticalVelocityMs * seconds
            // Runs for every non-zero vertical pulse, not just the first.
            if (verticalVelocityMs != 0.0) onVerticalPulse(verticalVelocityMs)
            return Result.success(Unit)
        }
        override suspend fun abortAutonomousMotionToHover(): Result<Unit> = Result.success(Unit).also { calls += "hover" }
        override suspend fun disableAppControl(): Result<Unit> = Result.success(Unit).also { calls += "app control off" }
        // Records the call before failing, so the wire-follow test can see whether preparation was
        // reached.
        override suspend fun prepareAiWireFollow(pole: Pole, transitAltitudeM: Double, expectedBearingDeg: Double) =
            no<Unit>().also { calls += "prepare" }
        override suspend fun connectAndRegister() = no<Unit>()
        override suspend fun setSafeHomeFromCurrentPosition() = no<Unit>()
        override suspend fun getSafeHomeText() = ""
        override suspend fun enableAppControl() = no<Unit>()
        override suspend fun getBatteryPercent() = no<Int?>()
        override suspend fun startAutoTakeoffToHover2m() = no<Unit>()
        override suspend fun startHoverHold() = no<Unit>()
        override suspend fun stopHoverHold() = no<Unit>()
        override suspend fun sendHoverCommand() = no<Unit>()
        override suspend fun sendGroundVelocityForSeconds(northVelocityMs: Double, eastVelocityMs: Double, seconds: Double) = no<Unit>()
        override suspend fun sendRawGroundControlForSeconds(pitchCommandMs: Double, rollCommandMs: Double, seconds: Double) = no<Unit>()
        override suspend fun startAutoLanding() = no<Unit>()
        override suspend fun returnToSafeHome() = no<Unit>()
        override suspend fun pauseMission() = no<Unit>()
        override suspend fun flyToTapTarget(target: GeoPoint) = no<Unit>()
        override suspend fun prepareTapCamera() = no<Unit>()
        override suspend fun flyToApproximatePole(pole: Pole, transitAltitudeOverrideM: Double?) = no<Unit>()
        override suspend fun sendVerticalVelocityForSeconds(verticalVelocityMs: Double, seconds: Double) = no<Unit>()
        override suspend fun uploadAndStartInspection(route: List<PhotoWaypoint>) = no<Unit>()
        override suspend fun takePhotoNow() = no<Unit>()
        override suspend fun goToNextApproximatePole(nextPole: Pole?) = no<Unit>()
    }
}
