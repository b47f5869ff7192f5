/*
 * Runs one preview pass: it saves the pole centre from the current hover position, derives the
 * pole top from the planned height above the pole, gives the controller the inspection radii and
 * camera frame overrides, then asks it to build an inspection route and shows that route on the
 * preview view and the camera reticle. Each controller stage returns a Result. On failure, or on a
 * null or empty value, one message goes to append, the flight status and the camera overlay, an
 * error beep plays, and the function returns early. The controller calls run in a fixed order:
 * centre, top, overrides, route preview.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.model.PoleHeightMeasurement

internal suspend fun MainActivity.runProfileCalculation() {
    runCatching {
        val plannedHeight = flightParams.plannedHeightAbovePoleM

        // Rejects NaN, infinities, zero and negative heights. For example, 0.0 or NaN stops the
        // run before any cached field is cleared.
        if (!plannedHeight.isFinite() || plannedHeight <= 0.0) {
            val msg =
                "PROFILE PREVIEW ERROR: plānotais augstums nav derīgs: $plannedHeight m"
            append(msg)
            routePreviewView.setFlightStatus(msg)
            updateCameraInfoOverlay(msg)
            playErrorBeep()
            return
        }

        // Cached values are cleared before any controller work. A run that fails later then leaves
        // them null instead of showing numbers from an earlier pole, and the reticle range is
        // cleared with them.
        lastMeasuredPoleDistanceM = null
        lastInspectionRngDisplayM = null
        lastPoleHeightMeasurement = null
        lastLivePoleTopRelativeM = null
        cameraReticleView.setInspectionRngDistance(null)

        val startedMessage =
            "CENTER+PROFILE+PREVIEW: sākam | H=${"%.2f".format(plannedHeight)} m"

        append(startedMessage)
        routePreviewView.setFlightStatus(startedMessage)
        updateCameraInfoOverlay(startedMessage)

        // The failure check and the null check are separate because a successful Result can still
        // carry null.
        val centerResult = controller.setPoleCenterFromCurrentHover()
        if (centerResult.isFailure) {
            val msg =
                "CENTER+PROFILE ERROR: centru neizdevās saglabāt: ${centerResult.exceptionOrNull()?.message}"
            append(msg)
            routePreviewView.setFlightStatus(msg)
            updateCameraInfoOverlay(msg)
            playErrorBeep()
            return
        }

        val center = centerResult.getOrNull()
        if (center == null) {
            append("CENTER+PROFILE ERROR: center ir null")
            routePreviewView.setFlightStatus("CENTER+PROFILE ERROR: center ir null")
            updateCameraInfoOverlay("CENTER+PROFILE ERROR: center ir null")
            playErrorBeep()
            return
        }

        // The saved centre is stored both as the confirmed centre and as the drone position, so
        // the preview draws the drone at the centre.
        lastConfirmedCenter = center.center
        lastDronePosition = center.center

        // Telemetry is fed from the hover fix just saved, and the RTK status is shown by its enum
        // name.
        routePreviewView.setDroneTelemetry(
            center.center.lat,
            center.center.lon,
            center.center.altM,
            0.0,
            center.rtkStatus.name
        )

        append(
            "PROFILE CENTER OK: ${center.poleId} | " +
                "lat=${center.center.lat}, lon=${center.center.lon}, " +
                "droneAlt=${"%.2f".format(center.center.altM)} m, " +
                "RTK=${center.rtkStatus}, acc=${center.horizontalAccuracyM}"
        )

        // Transit altitude is derived from the centre's altitude before the pole top and route are
        // computed.
        applyDynamicTransitAltitudeFromCenter(
            centerAltM = center.center.altM,
            sourceLabel = "L2"
        )

        val topResult = controller.setPoleTopFromPlannedHeight(plannedHeight)
        if (topResult.isFailure) {
            val msg =
                "CENTER+PROFILE ERROR: staba topu neizdevās aprēķināt: ${topResult.exceptionOrNull()?.message}"
            append(msg)
            routePreviewView.setFlightStatus(msg)
            updateCameraInfoOverlay(msg)
            playErrorBeep()
            return
        }

        val poleTopRelativeAltM = topResult.getOrNull()
        if (poleTopRelativeAltM == null) {
            append("CENTER+PROFILE ERROR: aprēķinātais top ALT ir null")
            routePreviewView.setFlightStatus("CENTER+PROFILE ERROR: aprēķinātais top ALT ir null")
            updateCameraInfoOverlay("CENTER+PROFILE ERROR: aprēķinātais top ALT ir null")
            playErrorBeep()
            return
        }

        lastLivePoleTopRelativeM = poleTopRelativeAltM
        // The record holds only the computed top and the drone altitude. Ground altitude, pole
        // height and laser distance stay null because nothing is measured, and the source tag
        // marks it as coming from the planned height.
        lastPoleHeightMeasurement = PoleHeightMeasurement(
            poleTopAltRelativeM = poleTopRelativeAltM,
            groundAltRelativeM = null,
            poleHeightM = null,
            droneAltRelativeM = center.center.altM,
            laserDistanceM = null,
            source = "PLANNED_HEIGHT_PROFILE"
        )

        append(
            "PROFILE TOP OK: " +
                "droneAlt=${"%.2f".format(center.center.altM)} m, " +
                "plannedH=${"%.2f".format(plannedHeight)} m, " +
                "poleTopAlt=${"%.2f".format(poleTopRelativeAltM)} m"
        )

        // Both override calls come before previewInspectionRoute, so the route is built with the
        // current flightParams values.
        controller.setInspectionRadiiOverride(
            innerM = flightParams.innerRadiusM,
            outerM = flightParams.outerRadiusM
        )

        controller.setCameraFrameOverrides(
            sideFrameHeightM = flightParams.sideFrameHeightM,
            nadirFrameWidthM = flightParams.nadirFrameWidthM,
            bottomFrameHeightM = flightParams.bottomFrameHeightM,
            topTargetDownCorrectionM = flightParams.topTargetDownCorrectionM,
            bottomTargetUpCorrectionM = flightParams.bottomTargetUpCorrectionM
        )

        val routeResult = controller.previewInspectionRoute()
        if (routeResult.isFailure) {
            val msg =
                "CENTER+PROFILE ERROR: maršrutu neizdevās sagatavot: ${routeResult.exceptionOrNull()?.message}"
            append(msg)
            routePreviewView.setFlightStatus(msg)
            updateCameraInfoOverlay(msg)
            playErrorBeep()
            return
        }

        // orEmpty turns a null list into an empty one, so one check covers both cases.
        val route = routeResult.getOrNull().orEmpty()
        if (route.isEmpty()) {
            append("CENTER+PROFILE ERROR: maršruts ir tukšs")
            routePreviewView.setFlightStatus("CENTER+PROFILE ERROR: maršruts ir tukšs")
            updateCameraInfoOverlay("CENTER+PROFILE ERROR: maršruts ir tukšs")
            playErrorBeep()
            return
        }

        lastPreviewRoute = route
        refreshNextInspectionPointButton()

        val pole = controller.currentPole()

        // The controller's confirmed centre is preferred, with the centre just returned as the
        // fallback.
        routePreviewView.setData(
            center = controller.currentConfirmedCenter()?.center ?: center.center,
            drone = lastDronePosition ?: center.center,
            approx = pole.approx,
            route = route,
            lineAzimuthDeg = pole.lineAzimuthDeg
        )

        // The displayed range is the planned height, not a measured distance. For example, H =
        // 12.5 shows as 12.50.
        lastInspectionRngDisplayM = plannedHeight
        cameraReticleView.setInspectionRngDistance(plannedHeight)

        val msg =
            "CENTER+PROFILE+PREVIEW OK: XY saglabāts, H=${"%.2f".format(plannedHeight)} m, ${route.size} punkti gatavi"

        append(msg)
        routePreviewView.setFlightStatus(msg)
        showFirstPlannedMissionPoint(route)

        // route.first() cannot throw here because an empty route has already returned above.
        updateInspectionStatusPanel(
            title = "MARŠRUTS APRĒĶINĀTS — PABEIGTS",
            details = "Bez mērīšanas · RNG-INSP = ${"%.2f".format(plannedHeight)} m\n" +
                "Pirmais punkts: 1/${route.size} ${route.first().name}",
            positionMode = latestRtkHealthSnapshot?.positionMode
        )

        updateCameraInfoOverlay(msg)

        // Logs one line per point. A null focus distance prints as 0.0, and toInt truncates the
        // focal length, so 35.9 prints as 35mm.
        route.forEach { point ->
            append("${point.name} | ${point.cameraType} | ${point.opticalFocalLengthMm.toInt()}mm | focus=${"%.1f".format(point.focusDistanceM ?: 0.0)}m")
        }
    }.onFailure { throwable ->
        val msg = "CENTER+PROFILE ERROR: ${throwable.javaClass.simpleName}: ${throwable.message}"
        // Catches anything thrown inside the block, controller calls included, and reports the
        // exception class name and its message. Fields set before the throw, such as
        // lastPreviewRoute, keep their new values.
        append(msg)
        routePreviewView.setFlightStatus(msg)
        updateCameraInfoOverlay(msg)
        playErrorBeep()
    }
}
