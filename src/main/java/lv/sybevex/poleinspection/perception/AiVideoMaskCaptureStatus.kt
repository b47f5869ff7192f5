/*
 * An immutable snapshot of capture state: an activity flag, optional session id and path, running
 * counters, and an optional last error.
 */
package lv.sybevex.poleinspection.perception

data class AiVideoMaskCaptureStatus(
    val active: Boolean,
    val sessionId: String?,
    val sessionDirectoryPath: String?,
    val framesObserved: Long,
    val frameSetsSaved: Int,
    val masksSaved: Int,
    val overlaysSaved: Int,
    val sourceFramesSaved: Int,
    val skippedByLimit: Long,
    val lastError: String?,
)
