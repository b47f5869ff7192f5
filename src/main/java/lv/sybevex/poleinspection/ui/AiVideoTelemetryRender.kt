/*
 * Renders AI video telemetry status by delegating to the capture status renderer.
 */
package lv.sybevex.poleinspection.ui

internal fun MainActivity.renderAiVideoTelemetryStatus() {
    renderAiVideoCaptureStatus()
}
