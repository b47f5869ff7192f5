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
        val gateway = FloatRtkGateway()
        val statuses = LinkedBlockingQueue<AiFlightStatus>()
        val controller = AiAssistedFlightController(gateway, { null }, { null }, { statuses.add(it) }, {}, {})
        controller.activate()

        val pole = Pole("P1", GeoPoint(56.9500, 24.1000, 30.0), 90.0)
        assertTrue(controller.startWireFollow(pole, 30.0).isSuccess)

        var status = statuses.poll(5, TimeUnit.SECONDS)
        while (status.state != AiFlightState.ABORTED) status = statuses.poll(5, TimeUnit.SECONDS)
        assertEquals("AI UZ STABU apturēts: UZ STABU start: RTK nav FIX (FLOAT)", status.message)
        assertEquals(listOf("hover", "app control off"), gateway.calls)
        controller.close()
    }

    /** Test-only gateway (DjiMsdkGateway is not in the build yet): a hovering drone with RTK FLOAT. */
    private class FloatRtkGateway : DjiDroneGateway {
        val calls = mutableListOf<String>()
        private fun <T> no(): Result<T> = Result.failure(UnsupportedOperationException())

        override suspend fun getDroneState() =
            Result.success(DroneState(GeoPoint(56.9496, 24.1000, 30.0), 0.0, 0.0, RtkStatus.FLOAT, 0.4, -45.0))
        override suspend fun abortAutonomousMotionToHover(): Result<Unit> = Result.success(Unit).also { calls += "hover" }
        override suspend fun disableAppControl(): Result<Unit> = Result.success(Unit).also { calls += "app control off" }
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
