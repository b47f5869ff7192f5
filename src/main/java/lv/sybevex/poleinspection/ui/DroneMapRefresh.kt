/*
 * Reads the drone state once, stores its position and logs it, then redraws the route preview and
 * the camera overlay. A failed read only logs the error and leaves the stored position and the map
 * untouched.
 */
package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.refreshDroneMap() {
    val stateResult = gateway.getDroneState()

    stateResult.onSuccess { state ->
        lastDronePosition = state.position

        append(
            "MAP DRONE: lat=${state.position.lat}, " +
                    "lon=${state.position.lon}, " +
                    "alt=${state.position.altM}, " +
                    "rtk=${state.rtkStatus}, " +
                    "speed=${"%.2f".format(state.speedMs)}"
        )

        val pole = controller.currentPole()

        // A confirmed center wins. Otherwise the first preview waypoint is used with its altitude
        // forced to 0, and home stays null when the preview route is empty.
        val home =
            lastConfirmedCenter ?: lastPreviewRoute.firstOrNull()?.position?.copy(altM = 0.0)

        routePreviewView.setData(
            center = home,
            drone = lastDronePosition,
            approx = pole.approx,
            route = lastPreviewRoute,
            lineAzimuthDeg = pole.lineAzimuthDeg
        )

        updateCameraInfoOverlay()
    }.onFailure { error ->
        append("MAP DRONE ERROR: ${error.message}")
    }
}
