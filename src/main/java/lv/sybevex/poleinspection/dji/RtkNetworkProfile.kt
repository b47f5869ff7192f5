/*
 * Holds network RTK login settings and turns user input into a checked profile: validate
 * normalizes first, then returns the first broken rule as a failed Result or the normalized copy
 * as success.
 */
package lv.sybevex.poleinspection.dji

data class RtkNetworkProfile(
    val serverAddress: String = RtkNetworkDefaults.SERVER_ADDRESS,
    val port: Int = RtkNetworkDefaults.PORT,
    val userName: String,
    val password: String,
    val mountPoint: String = RtkNetworkDefaults.DEFAULT_MOUNT_POINT
) {
    /**
     * Server address and port are reset to the defaults, so values passed in are dropped; only the
     * user name is trimmed.
     */
    fun normalized(): RtkNetworkProfile = copy(
        serverAddress = RtkNetworkDefaults.SERVER_ADDRESS,
        port = RtkNetworkDefaults.PORT,
        userName = userName.trim(),
        password = password,
        mountPoint = RtkNetworkDefaults.normalizeMountPoint(mountPoint)
    )

    fun validate(): Result<RtkNetworkProfile> {
        val normalized = normalized()

        if (normalized.userName.isBlank()) {
            return Result.failure(IllegalArgumentException("RTK lietotājvārds nav ievadīts"))
        }

        // The password is not trimmed, but isBlank still rejects one made only of whitespace.
        if (normalized.password.isBlank()) {
            return Result.failure(IllegalArgumentException("RTK parole nav ievadīta"))
        }

        if (normalized.mountPoint !in RtkNetworkDefaults.MOUNT_POINTS) {
            return Result.failure(IllegalArgumentException("Neatbalstīts RTK mount point"))
        }

        return Result.success(normalized)
    }
}
