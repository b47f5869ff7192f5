/*
 * A view of a stored RTK profile for display that reports only whether a password exists.
 */
package lv.sybevex.poleinspection.dji

internal data class RtkProfileSummary(
    val aircraftSerialNumber: String,
    val serverAddress: String,
    val port: Int,
    val userName: String,
    val mountPoint: String,
    val hasPassword: Boolean,
) {
    val maskedUserName: String
        get() = when {
            userName.isBlank() -> "nav"
            // Names of three characters or fewer are fully masked; "operator" shows as "ope***".
            userName.length <= 3 -> "***"
            else -> userName.take(3) + "***"
        }
}
