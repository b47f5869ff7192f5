/*
 * Immutable camera status snapshot whose optional fields are nullable; storageSummary defaults to
 * null when omitted.
 */
package lv.sybevex.poleinspection.dji

data class AiVideoCameraStatus(
    val recording: Boolean,
    val recordingTimeSeconds: Int?,
    val cameraMode: String?,
    val cameraSource: String?,
    val zoomRatio: Double?,
    val storageSummary: String? = null,
)
