/*
 * Outcome of one archive upload: whether it archived, whether mail went out, recipient, optional
 * warning.
 */
package lv.sybevex.poleinspection.missionarchive

data class MissionArchiveUploadResult(
    val archived: Boolean,
    val mailSent: Boolean,
    val recipientEmail: String?,
    val warning: String?,
)
