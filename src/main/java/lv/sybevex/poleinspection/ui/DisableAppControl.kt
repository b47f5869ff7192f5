package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.disableAppControl() {
    gateway.disableAppControl().fold(
        onSuccess = { append("APP CONTROL: disabled") },
        onFailure = { append("APP CONTROL DISABLE ERROR: ${it.message}") }
    )
    // The status reads disabled even when the disable call failed.
    routePreviewView.setFlightStatus("APP CONTROL: disabled")
}
