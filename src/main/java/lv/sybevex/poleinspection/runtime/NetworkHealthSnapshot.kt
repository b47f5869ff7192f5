package lv.sybevex.poleinspection.runtime

/**
 * Same pattern as LaserHealthSnapshot: the monitor stamps updatedAtMs through copy().
 */
data class NetworkHealthSnapshot(
    val available: Boolean = false,
    val validated: Boolean = false,
    val transport: String = "NONE",
    val metered: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
