/*
 * Stops AI video mask capture with the START_ERROR reason and returns the resulting status.
 */
package lv.sybevex.poleinspection.ui

import lv.sybevex.poleinspection.perception.AiVideoMaskCaptureStatus

internal suspend fun MainActivity.stopStartErrorMaskCapture(): AiVideoMaskCaptureStatus =
    perceptionDiagnostics.stopAiVideoMaskCapture(
        "START_ERROR"
    )
