/*
 * Runs the L1 step of a pole inspection. It checks that the gimbal points straight down and
 * records the pole centre, then takes the pole top from a downward range reading and builds and
 * shows the inspection route preview. Each failed check logs a message, shows it on the route
 * preview and reticle views, beeps and returns early. In manual use the drone state comes from the
 * gateway and the range from the last live RNG sample. An automatic RNG-triggered run uses the
 * snapshot locked on the activity instead. Only an automatic run that reaches a full preview can
 * start the L3 mission; other automatic outcomes are cancelled in finally.
 */
package lv.sybevex.poleinspection.ui

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import lv.sybevex.poleinspection.dji.DjiMsdkGateway
import lv.sybevex.poleinspection.dji.DjiRngReader
import lv.sybevex.poleinspection.model.PoleHeightMeasurement

/**
 * autoTriggeredByRng chooses the locked snapshot over live inputs, and automaticRunId names the
 * automatic run that must still be active for the work to go ahead.
 */
internal suspend fun MainActivity.runCalculation(
    autoTriggeredByRng: Boolean = false,
    automaticRunId: Long? = null
) {
    // An automatic call for a run that is no longer active returns before any state or view is
    // touched.
    if (autoTriggeredByRng && !isAutomaticMissionRunActive(automaticRunId)) return

    // Set once the AUTO L3 mission has been started, so the automatic run is not cancelled afterwards.
    var continuedAutomatically = false

    // Called only from finally, so it runs on every exit, including early returns and exceptions.
    // It clears the locked snapshot only when the active run is this one or none is active, so a
    // newer run's snapshot is kept. Unless L3 was started, a still-active run is then cancelled.
    fun finishAutomaticRun() {
        if (!autoTriggeredByRng) return

        if (activeAutoMissionRunId == automaticRunId || activeAutoMissionRunId == null) {
            autoMissionStartInProgress = false
            autoMissionLockedRngDistanceM = null
            autoMissionLockedDroneState = null
            autoMissionLockedTimestampMs = 0L
        }

        if (!continuedAutomatically && isAutomaticMissionRunActive(automaticRunId)) {
            cancelAutomaticMissionRun("AUTO L1 pabeidzās bez L3", automaticRunId, false)
        }
    }

    try {
        // Clearing earlier results first means an early return leaves no distance, display value
        // or height measurement from a previous run.
        lastMeasuredPoleDistanceM = null
        lastInspectionRngDisplayM = null
        lastPoleHeightMeasurement = null
        cameraReticleView.setInspectionRngDistance(null)

        append("CENTER+RNG+PREVIEW: sākam")
        routePreviewView.setFlightStatus("CENTER+RNG+PREVIEW: sākam")
        cameraReticleView.setRngText("RNG: measuring...")
        cameraReticleView.setRngMeasurementValid(false)

        // Pitch is checked here and again before the range is used, because the centre and drone
        // state are read in between.
        val gimbalPitchDegAtStart = DjiRngReader.readGimbalPitchDeg()
        if (!DjiRngReader.isNadirPitch(gimbalPitchDegAtStart)) {
            val gimbalPitchText = gimbalPitchDegAtStart?.let { "%.1f°".format(it) } ?: "nav"
            append("CENTER+RNG+PREVIEW ERROR: gimbalam jābūt NADIR (-90° ±3°), pašlaik=$gimbalPitchText")
            routePreviewView.setFlightStatus("CENTER+RNG+PREVIEW ERROR: gimbalam jābūt NADIR (-90° ±3°), pašlaik=$gimbalPitchText")
            cameraReticleView.setRngText("RNG LIVE: NAV | $gimbalPitchText")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        // The centre step and the state step share this one snapshot, so in automatic mode both
        // use values from the moment of the trigger.
        val lockedState = if (autoTriggeredByRng) autoMissionLockedDroneState else null
        val center = if (autoTriggeredByRng) {
            if (lockedState == null) {
                Result.failure(IllegalStateException("AUTO L1 trigera XY/ALT snapshot nav pieejams"))
            } else {
                // This is true only when the gateway is a DjiMsdkGateway whose no-RTK auto status
                // is present and enabled; any other gateway or a null status gives false.
                val allowWithoutRtk = (gateway as? DjiMsdkGateway)
                    ?.noRtkAutoStatus
                    ?.enabled == true

                controller.setPoleCenterFromManualNadirTrigger(
                    state = lockedState,
                    allowWithoutRtk = allowWithoutRtk
                )
            }
        } else {
            controller.setPoleCenterFromCurrentHover()
        }

        if (center.isFailure) {
            val message = "CENTER+RNG+PREVIEW ERROR: center neizdevās: ${center.exceptionOrNull()?.message}"
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngText("RNG: center error")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        // A success that holds null is reported on its own, apart from a failure.
        val confirmedCenter = center.getOrNull() ?: run {
            val message = "CENTER+RNG+PREVIEW ERROR: center ir null"
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngText("RNG: center error")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        // Both the last centre and the last drone position are set to the centre, so the preview
        // draws the drone over the pole; telemetry gets 0.0 and the RTK status name.
        lastConfirmedCenter = confirmedCenter.center
        lastDronePosition = confirmedCenter.center
        routePreviewView.setDroneTelemetry(
            confirmedCenter.center.lat,
            confirmedCenter.center.lon,
            confirmedCenter.center.altM,
            0.0,
            confirmedCenter.rtkStatus.name
        )

        append("CENTER OK: ${confirmedCenter.poleId}: ${confirmedCenter.center.lat}, ${confirmedCenter.center.lon}, alt=${confirmedCenter.center.altM}, RTK=${confirmedCenter.rtkStatus}, acc=${confirmedCenter.horizontalAccuracyM}")

        // Transit altitude is adjusted from the centre altitude before any RNG check, so it stays
        // changed even if a later step fails.
        applyDynamicTransitAltitudeFromCenter(
            centerAltM = confirmedCenter.center.altM,
            sourceLabel = "L1"
        )

        val stateResult = if (autoTriggeredByRng) {
            if (lockedState == null) {
                Result.failure(IllegalStateException("AUTO L1 trigera state nav pieejams"))
            } else {
                Result.success(lockedState)
            }
        } else {
            gateway.getDroneState()
        }

        if (stateResult.isFailure) {
            val message = "CENTER+RNG+PREVIEW ERROR: drone state nav pieejams: ${stateResult.exceptionOrNull()?.message}"
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngText("RNG: state error")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        val state = stateResult.getOrThrow()

        val gimbalPitchDeg = DjiRngReader.readGimbalPitchDeg()
        if (!DjiRngReader.isNadirPitch(gimbalPitchDeg)) {
            val pitchText = gimbalPitchDeg?.let { "%.1f°".format(it) } ?: "nav"
            append("CENTER+RNG+PREVIEW ERROR: RNG drīkst izmantot tikai NADIR režīmā, pašlaik=$pitchText")
            routePreviewView.setFlightStatus("CENTER+RNG+PREVIEW ERROR: RNG drīkst izmantot tikai NADIR režīmā, pašlaik=$pitchText")
            cameraReticleView.setRngText("RNG: tikai NADIR | $pitchText")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        val nowRngReadMs = System.currentTimeMillis()
        // Age is counted from the locked timestamp in automatic mode and from the last live sample
        // otherwise. In automatic mode the age is only logged, never checked.
        val liveRngAgeMs = if (autoTriggeredByRng) {
            autoMissionLockedTimestampMs
        } else {
            lastLiveRngTimestampMs
        }.let { ts ->
            nowRngReadMs - ts
        }

        // Automatic mode accepts the locked distance only inside the flight-parameter min..max
        // range. Manual mode accepts the live distance only if it is 0 to 1500 ms old. Example: a
        // sample at 10 000 ms read at 11 200 ms is 1200 ms old and accepted; at 11 600 ms it is
        // rejected. A negative age is rejected too.
        val fallbackRng = if (autoTriggeredByRng) {
            autoMissionLockedRngDistanceM?.takeIf {
                it in flightParams.autoMissionRngMinM..flightParams.autoMissionRngMaxM
            }
        } else {
            lastLiveRngDistanceM?.takeIf { liveRngAgeMs in 0L..1500L }
        }

        if (fallbackRng == null) {
            val message = "CENTER+RNG+PREVIEW ERROR: nav svaiga NADIR RNG mērījuma. Sagaidi zaļu RNG LIVE rādījumu."
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngText("RNG LIVE: gaida mērījumu")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        // This value is for the log only: drone altitude minus range down, e.g. 25.00 m − 14.50 m
        // = 10.50 m. The stored top comes from setPoleTopFromRng.
        val displayPoleTopRelM = state.position.altM - fallbackRng
        val gimbalPitchText = gimbalPitchDeg?.let { "%.1f".format(it) } ?: "nav"

        append(
            "RNG LIVE INPUT: gimbal=$gimbalPitchText°, droneAltRel=${"%.2f".format(state.position.altM)} m, rngToCap=${"%.2f".format(fallbackRng)} m, poleTopRel=${"%.2f".format(displayPoleTopRelM)} m, age=${liveRngAgeMs}ms"
        )

        // Set before the controller call, so it stays set even if the top step fails.
        lastMeasuredPoleDistanceM = fallbackRng

        val topResult = controller.setPoleTopFromRng(
            dronePosition = state.position,
            rngDistanceM = fallbackRng
        )

        if (topResult.isFailure) {
            val message = "CENTER+RNG+PREVIEW ERROR: RNG top neizdevās: ${topResult.exceptionOrNull()?.message}"
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngText("RNG ERROR")
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        // A success may still hold a null top; it is stored as is and logged as "nav".
        val poleTop = topResult.getOrNull()
        lastLivePoleTopRelativeM = poleTop
        lastPoleHeightMeasurement = PoleHeightMeasurement(
            poleTop,
            null,
            null,
            state.position.altM,
            fallbackRng,
            "NADIR_RNG"
        )
        lastInspectionRngDisplayM = fallbackRng
        cameraReticleView.setInspectionRngDistance(fallbackRng)
        append(
            "RNG TOP OK: pole top alt=${poleTop?.let { "%.2f".format(it) } ?: "nav"} m, rng down=${"%.2f".format(fallbackRng)} m, droneAltRaw=${"%.2f".format(state.position.altM)} m"
        )
        // The centre is read back from the controller; if it is null, the route view falls back to
        // lastConfirmedCenter.
        val currentConfirmedCenter = controller.currentConfirmedCenter()

        routePreviewView.setRngMeasurement(
            center = currentConfirmedCenter?.center,
            distanceDownM = fallbackRng
        )
        cameraReticleView.setRngText("RNG: ${"%.2f".format(fallbackRng)} m")

        // The radii override must be set before previewInspectionRoute so the route uses the inner
        // and outer radii from the flight parameters.
        controller.setInspectionRadiiOverride(
            innerM = flightParams.innerRadiusM,
            outerM = flightParams.outerRadiusM
        )
        append("PARAM ROUTE: izmantojam APS.RAD.1=${flightParams.innerRadiusM}m, APS.RAD.2=${flightParams.outerRadiusM}m")

        val preview = controller.previewInspectionRoute()
        if (preview.isFailure) {
            val message = "CENTER+RNG+PREVIEW ERROR: preview neizdevās: ${preview.exceptionOrNull()?.message}"
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }

        val routeWps = preview.getOrNull().orEmpty()
        if (routeWps.isEmpty()) {
            val message = "CENTER+RNG+PREVIEW ERROR: preview route ir tukšs"
            append(message)
            routePreviewView.setFlightStatus(message)
            cameraReticleView.setRngMeasurementValid(false)
            playErrorBeep()
            return
        }
        // A waypoint with no focus distance is logged as 0.0 m here but as n/a in the detailed log
        // below.
        routeWps.forEach { wp ->
            append("${wp.name} | ${wp.cameraType} | ${wp.opticalFocalLengthMm.toInt()}mm | focus=${"%.1f".format(wp.focusDistanceM ?: 0.0)}m")
        }

        // The route is stored before refreshNextInspectionPointButton is called.
        lastPreviewRoute = routeWps
        refreshNextInspectionPointButton()
        val pole = controller.currentPole()
        routePreviewView.setData(
            center = currentConfirmedCenter?.center ?: lastConfirmedCenter,
            drone = lastDronePosition ?: state.position,
            approx = pole.approx,
            route = routeWps,
            lineAzimuthDeg = pole.lineAzimuthDeg
        )
        // The reticle is marked valid only here, after every check has passed.
        cameraReticleView.setRngMeasurementValid(true)
        val successMessage = "CENTER+RNG+PREVIEW OK: center + RNG + ${routeWps.size} punkti gatavi"
        append(successMessage)
        routePreviewView.setFlightStatus(successMessage)
        showFirstPlannedMissionPoint(routeWps)
        // first() cannot throw here because an empty route returned above.
        updateInspectionStatusPanel(
            title = "MARŠRUTS APRĒĶINĀTS — PABEIGTS",
            details = "Ar mērīšanu · RNG-INSP = ${"%.2f".format(fallbackRng)} m\nPirmais punkts: 1/${routeWps.size} ${routeWps.first().name}",
            positionMode = latestRtkHealthSnapshot?.positionMode
        )
        updateCameraInfoOverlay(successMessage)
        routeWps.forEach { wp ->
            val line = "${wp.name}: lat=${wp.position.lat}, lon=${wp.position.lon}, alt=${wp.position.altM}, heading=${wp.headingDeg?.let { "%.2f".format(it) } ?: "n/a"}, pitch=${"%.2f".format(wp.gimbalPitchDeg)}, focus=${wp.focusDistanceM?.let { "%.2f".format(it) } ?: "n/a"}m"
            Log.i("PolePreview", line)
            append(line)
        }

        // Continuation is checked again after the preview, and any block reason cancels the run.
        // Only a call to startMission(true) sets continuedAutomatically, which stops finally from
        // cancelling the run.
        if (autoTriggeredByRng) {
            val continuationBlockReason = automaticMissionContinuationBlockReason(automaticRunId)
            if (continuationBlockReason != null) {
                cancelAutomaticMissionRun("L3 netika palaista: $continuationBlockReason", automaticRunId)
            } else {
                append("AUTO L3: L1 aprēķins pabeigts; automātiski sākam 9 punktu misiju")
                val startMission = startInspectionMissionAction
                // When the mission action is missing, the run is cancelled first and the error is
                // shown afterwards.
                if (startMission == null) {
                    cancelAutomaticMissionRun("AUTO L3 ERROR: misijas darbība nav inicializēta", automaticRunId)
                    append("AUTO L3 ERROR: misijas darbība nav inicializēta")
                    routePreviewView.setFlightStatus("AUTO L3 ERROR: misijas darbība nav inicializēta")
                    updateCameraInfoOverlay("AUTO L3 ERROR: misijas darbība nav inicializēta")
                    playErrorBeep()
                } else {
                    continuedAutomatically = true
                    startMission(true)
                }
            }
        }
    } catch (throwable: Throwable) {
        // Every failure is reported here; a cancelled coroutine stays cancelled. Cleanup of the
        // automatic run is left to finally.
        if (throwable is CancellationException) throw throwable
        // The exception's class simple name is reported along with its message, which may print as
        // null.
        val message = "CENTER+RNG+PREVIEW ERROR: ${throwable.javaClass.simpleName}: ${throwable.message}"
        append(message)
        routePreviewView.setFlightStatus(message)
        cameraReticleView.setRngText("RNG ERROR")
        cameraReticleView.setRngMeasurementValid(false)
        playErrorBeep()
    } finally {
        // Runs after early returns as well as after exceptions, so automatic-run cleanup always
        // happens once.
        finishAutomaticRun()
    }
}
