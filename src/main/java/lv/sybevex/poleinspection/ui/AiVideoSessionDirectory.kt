/*
 * Starts the AI video session recorder for a mission and returns the session directory the
 * recorder gives back, which may be null.
 */
package lv.sybevex.poleinspection.ui

import java.io.File
import lv.sybevex.poleinspection.dji.AiVideoCameraStatus

/**
 * When no app version is available, the session is recorded with the version "unknown".
 */
internal fun MainActivity.aiVideoSessionDirectory(
    missionFolder: File,
    captureStartWallTimeMs: Long,
    captureStartElapsedRealtimeMs: Long,
    cameraStatus: AiVideoCameraStatus,
): File? = aiVideoSessionRecorder.start(
    missionFolder = missionFolder,
    appVersion = currentStatusApiAppVersion() ?: "unknown",
    captureStartWallTimeMs = captureStartWallTimeMs,
    captureStartElapsedRealtimeMs = captureStartElapsedRealtimeMs,
    cameraStatus = cameraStatus,
)
