/*
 * Runs one pole inspection from the activity. It measures the ground under the current hover to
 * fix the pole length, rebuilds the inspection route from that length and the configured radii,
 * then uploads and flies the route through the gateway. Progress and errors go to the log through
 * append, to the route preview view and to the status panel. For runs started automatically via
 * L1, the run is checked again before the ground measurement and again before upload. The finally
 * block resets the mission flag and camera overlays and may go on to the next pole.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.PoleHeightMeasurement
import lv.sybevex.poleinspection.model.PoleLengthMeasurementSource
import lv.sybevex.poleinspection.model.PoleStatus

internal suspend fun MainActivity.runInspectionMission(autoTriggeredByL1: Boolean, automaticRunId: Long?) {
    if (autoTriggeredByL1) {
        // This check comes before any state change, so a blocked automatic run returns with the
        // mission flag and sharpness mode untouched.
        val continuationBlocker = automaticMissionContinuationBlockReason(automaticRunId)
        if (continuationBlocker != null) {
            cancelAutomaticMissionRun("L3 starts atcelts: $continuationBlocker", automaticRunId)
            return
        }
    }
    disarmManualPoleAutoStartSession("L3 sākta")
    inspectionMissionRunning = true
    setInspectionSharpnessMode(true)
    // This is cleared so that a failed measurement does not leave the previous pole's ground
    // result in place.
    latestPoleGroundMeasurement = null
    // This is set only on a successful mission with auto-fly enabled, and it is read in finally.
    var shouldAutoFlyNextPole = false
    try {
        updateInspectionStatusPanel(
            title = "STABA ZEMES MĒRĪJUMS",
            details = "Drons paliek sākuma hover. Nolasa ALT REL un stabilus downward AGL paraugus.",
            positionMode = latestRtkHealthSnapshot?.positionMode
        )

        // The first non-null value wins. With no confirmed center but a last measurement of 12.4
        // m, the hover measurement is given 12.4 m.
        val enteredPoleTopRelativeM = controller.currentConfirmedCenter()?.estimatedPoleTopAltM
            ?: lastPoleHeightMeasurement?.poleTopAltRelativeM
            ?: lastLivePoleTopRelativeM
            ?: controller.currentPole().poleTopAltM
        val groundResult = gateway.measurePoleGroundAtCurrentHover(
            poleTopAltRelativeM = enteredPoleTopRelativeM
        )
        // Returning here still runs finally, and because shouldAutoFlyNextPole is still false, no
        // next pole is started.
        groundResult.exceptionOrNull()?.let {
            val text = "GROUND MEASURE ERROR: ${it.message}"
            append(text)
            routePreviewView.setFlightStatus(text)
            playErrorBeep()
            return
        }

        val ground = groundResult.getOrThrow()
        latestPoleGroundMeasurement = ground
        controller.setEstimatedPoleLength(ground.measuredPoleLengthM)
        // laserDistanceM is carried over from the previous measurement, since the ground result
        // supplies none. Any source other than DOWNWARD_AGL is labelled as the 10 m fallback.
        lastPoleHeightMeasurement = PoleHeightMeasurement(
            poleTopAltRelativeM = ground.poleTopAltRelativeM,
            groundAltRelativeM = ground.groundAltRelativeM,
            poleHeightM = ground.measuredPoleLengthM,
            droneAltRelativeM = ground.droneRelativeAltitudeM,
            laserDistanceM = lastPoleHeightMeasurement?.laserDistanceM,
            source = if (ground.source == PoleLengthMeasurementSource.DOWNWARD_AGL) {
                "DOWNWARD_AGL_START"
            } else {
                "DOWNWARD_AGL_FALLBACK_10M"
            }
        )

        // The measured text prints "nav" for a missing AGL or ground value. The fallback text
        // shows the gateway's reason or a default.
        val groundText = if (ground.source == PoleLengthMeasurementSource.DOWNWARD_AGL) {
            "GROUND OK: AGL=${ground.aglM?.let { "%.2f".format(it) } ?: "nav"} m, GROUND REL=${ground.groundAltRelativeM?.let { "%.2f".format(it) } ?: "nav"} m, STABS=${"%.2f".format(ground.effectivePoleLengthM)} m (MĒRĪTS)"
        } else {
            "GROUND FALLBACK: STABS=${"%.2f".format(ground.effectivePoleLengthM)} m | ${ground.reason ?: "AGL dati nav derīgi"}"
        }
        append(groundText)
        routePreviewView.setFlightStatus(groundText)
        val inspectionStatus = "$groundText\nPārrēķina tikai BOTTOM ģeometriju."
        updateInspectionStatusPanel("STABA GARUMS NOFIKSĒTS", inspectionStatus, latestRtkHealthSnapshot?.positionMode)
        // The override is applied before previewInspectionRoute so the rebuilt route uses the
        // mission radii.
        controller.setInspectionRadiiOverride(flightParams.innerRadiusM, flightParams.outerRadiusM)
        append("PARAM ROUTE: mission APS.RAD.1=${flightParams.innerRadiusM}m, APS.RAD.2=${flightParams.outerRadiusM}m")

        val routeResult = controller.previewInspectionRoute()
        routeResult.exceptionOrNull()?.let {
            val text = "INSPECTION ERROR: ${it.message}"
            append(text)
            routePreviewView.setFlightStatus(text)
            return
        }

        // A success that carries null becomes an empty list and is reported the same way as an
        // empty route.
        val route = routeResult.getOrNull().orEmpty()
        if (route.isEmpty()) {
            val text = "INSPECTION ERROR: route ir tukšs"
            append(text)
            routePreviewView.setFlightStatus(text)
            return
        }

        lastPreviewRoute = route
        val currentPole = controller.currentPole()
        routePreviewView.setData(
            controller.currentConfirmedCenter()?.center ?: lastConfirmedCenter,
            lastDronePosition,
            currentPole.approx,
            route,
            currentPole.lineAzimuthDeg
        )

        val startText = "INSPECTION: startējam ${route.size} punktus"
        append(startText)
        routePreviewView.setFlightStatus(startText)
        updateInspectionStatusPanel("INSPEKCIJA AKTĪVA", startText, latestRtkHealthSnapshot?.positionMode)
        // This is checked again because the automatic run may have been cancelled while the
        // suspended ground measurement ran.
        if (autoTriggeredByL1) {
            val continuationBlocker = automaticMissionContinuationBlockReason(automaticRunId)
            if (continuationBlocker != null) {
                cancelAutomaticMissionRun("L3 palaišana bloķēta: $continuationBlocker", automaticRunId)
                return
            }
        }
        // fold turns either outcome into one status line, which is appended and shown after the
        // mission result.
        val resultText = gateway.uploadAndStartInspection(route).fold(
            onSuccess = {
                // The pole is read again after the mission has finished.
                val finishedPole = controller.currentPole()
                finishedPole.status = PoleStatus.COMPLETED
                routePreviewView.setMissionPoles(currentPoles, finishedPole.id)
                playMissionCompleteBeep()
                updateCameraInfoOverlay("MISIJA PABEIGTA: ${route.size}/${route.size} foto")
                if (flightParams.autoFlyNextPoleAfterMission) {
                    // The next-pole flight is not started here. It is deferred to finally so that
                    // it runs after the mission state has been reset.
                    shouldAutoFlyNextPole = true
                    updateInspectionStatusPanel(
                        title = "INSPEKCIJA PABEIGTA — AUTO R1",
                        details = "${route.size}/${route.size} foto iegūti\nAutomātiski izvēlas un lido uz nākamo stabu.",
                        positionMode = latestRtkHealthSnapshot?.positionMode
                    )
                } else {
                    // With auto-fly off, the user is prompted to choose the next step instead.
                    showInspectionCompletedNextPolePrompt("${route.size}/${route.size} foto iegūti")
                }
                "INSPECTION: mission complete, ${route.size} foto iegūti"
            },
            onFailure = {
                playErrorBeep()
                "INSPECTION ERROR: ${it.message}"
            }
        )
        append(resultText)
        routePreviewView.setFlightStatus(resultText)
        append("PHOTO LOG: mission_actual režīms aktīvs | ${photoLogWriter.currentMissionFolderPath()}/photo_log.csv")
    } finally {
        inspectionMissionRunning = false
        setInspectionSharpnessMode(false)
        cameraReticleView.setAutomaticMissionVisualActive(false)
        cameraReticleView.setMissionTarget(null, null)
        // Manual runs depend only on the auto-fly flag. L1 runs also need their automatic run to
        // be active. Computing this first means that clearing the run id below cannot change the
        // decision.
        val shouldStartNextPole = shouldAutoFlyNextPole && (!autoTriggeredByL1 || isAutomaticMissionRunActive(automaticRunId))
        // Only a run that is still active is cleared, along with its cancel reason.
        if (autoTriggeredByL1 && isAutomaticMissionRunActive(automaticRunId)) {
            activeAutoMissionRunId = null
            autoMissionCancelReason = null
        }
        if (shouldStartNextPole) {
            // A local copy of the nullable action allows the null check. When the action is
            // missing, the error is reported on all three outputs.
            val nextPoleAndFly = nextPoleAndFlyAction
            if (nextPoleAndFly == null) {
                val msg = "AUTO R1 ERROR: nākamā staba darbība nav inicializēta"
                append(msg)
                routePreviewView.setFlightStatus(msg)
                updateCameraInfoOverlay(msg)
                playErrorBeep()
            } else {
                nextPoleAndFly(true)
            }
        }
    }
}
