/*
 * Immutable record of RTK state at one moment; unless a timestamp is passed in, it takes the
 * wall-clock time when the instance is built.
 */
package lv.sybevex.poleinspection.model

data class RtkHealthSnapshot(
    val status: RtkStatus,
    val positionMode: InspectionPositionMode,
    val isEnabled: Boolean,
    val isConnected: Boolean,
    val isHealthy: Boolean,
    val isFresh: Boolean,
    val horizontalAccuracyM: Double?,
    val dataAgeMs: Long?,
    val stableStatusSamples: Int,
    val errorText: String?,
    val timestampMs: Long = System.currentTimeMillis()
)
