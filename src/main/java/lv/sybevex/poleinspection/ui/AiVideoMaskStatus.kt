/*
 * Stops AI video mask capture through perception diagnostics, tagging the stop reason USER_STOP.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.perception.AiVideoMaskCaptureStatus

internal fun MainActivity.stopAiVideoMaskCapture(): AiVideoMaskCaptureStatus {
    return perceptionDiagnostics.stopAiVideoMaskCapture("USER_STOP")
}
