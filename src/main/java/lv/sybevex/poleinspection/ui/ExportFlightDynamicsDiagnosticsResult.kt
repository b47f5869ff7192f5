/*
 * Exposes the gateway's latest flight-dynamics diagnostics export as an extension, returning its
 * Result unchanged.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.diagnostics.FlightDynamicsDiagnostics
import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal fun DjiMsdkGateway.exportFlightDynamicsDiagnosticsResult():
        Result<FlightDynamicsDiagnostics.ExportResult> {
    return exportLatestFlightDynamicsDiagnostics()
}
