/*
 * Toggles flight dynamics diagnostics: starts them for the given object when they are off,
 * otherwise stops them.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.diagnostics.FlightDynamicsDiagnostics
import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun toggleFlightDynamicsDiagnosticsResult(
    currentlyEnabled: Boolean,
    gateway: DjiMsdkGateway,
    objectId: String,
): Result<FlightDynamicsDiagnostics.Status> {
    return if (currentlyEnabled) {
        // Fast inspection test mode is switched off first; a failure there is thrown rather than
        // returned as a Result, and stopping is skipped.
        if (gateway.fastInspectionTestStatus.enabled) {
            gateway.setFastInspectionTestEnabled(false).onFailure { throw it }
        }
        gateway.stopFlightDynamicsDiagnostics()
    } else {
        gateway.startFlightDynamicsDiagnostics(objectId)
    }
}
