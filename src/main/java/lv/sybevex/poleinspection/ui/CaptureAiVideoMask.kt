/*
 * Starts AI video mask capture with the session's wall-clock and elapsed-realtime start times,
 * returning the file or throwing on failure.
 */
package lv.sybevex.poleinspection.ui

import java.io.File

internal fun MainActivity.captureAiVideoMask(
    sessionId: String,
    sessionDirectory: File,
    captureStartWallTimeMs: Long,
    captureStartElapsedRealtimeMs: Long
): File = perceptionDiagnostics.startAiVideoMaskCapture(
    sessionId,
    sessionDirectory,
    captureStartWallTimeMs,
    captureStartElapsedRealtimeMs
).getOrThrow()
