package lv.sybevex.poleinspection.missionarchive

/**
 * What the manifest, the sidecar and the server's init carry besides the ZIP itself.
 */
data class MissionArchiveMetadata(
    val missionId: String?,
    val dataset: String?,
    val toId: String?,
    val aircraftSerial: String?,
    val controllerSerial: String,
    val rtkUsername: String?,
    val appVersion: String,
    val deviceCreatedAt: String,
    val subject: String,
    val messageText: String,
)
