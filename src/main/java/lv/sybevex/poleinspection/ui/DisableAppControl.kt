package lv.sybevex.poleinspection.ui

internal suspend fun MainActivity.disableAppControl() {
    val message = gateway.disableAppControl().fold(
        onSuccess = { "APP CONTROL: disabled" },
        onFailure = { "APP CONTROL DISABLE ERROR: ${it.message}" }
    )
    append(message)
    // The status shows the same outcome as the log.
    routePreviewView.setFlightStatus(message)
}
