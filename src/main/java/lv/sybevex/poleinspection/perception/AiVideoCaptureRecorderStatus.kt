/*
 * Immutable snapshot of a capture recorder: active flag, session details, running counts and last
 * error.
 */
package lv.sybevex.poleinspection.perception

data class AiVideoCaptureRecorderStatus(
    val active: Boolean,
    val sessionId: String?,
    val sessionDirectoryPath: String?,
    val telemetryRows: Long,
    val eventsRecorded: Long,
    val poleCandidatesRecorded: Int,
    val generatedMediaRecorded: Int,
    val lastError: String?
)
