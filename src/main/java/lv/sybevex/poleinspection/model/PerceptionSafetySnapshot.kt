/*
 * Bundles one reading of altitude, vertical and horizontal obstacle distances, avoidance switches
 * and braking distances with the resulting safety mode and message.
 */
package lv.sybevex.poleinspection.model

/**
 * Sensor fields are nullable so a snapshot can be built even when a value is absent; timestampMs
 * defaults to wall-clock time taken when the instance is constructed.
 */
data class PerceptionSafetySnapshot(
    val relativeAltitudeM: Double?,
    val downwardDistanceM: Double?,
    val estimatedGroundAltRelativeM: Double?,
    val upwardDistanceM: Double?,
    val nearestHorizontalDistanceM: Double?,
    val dataAgeMs: Long?,
    val horizontalAvoidanceEnabled: Boolean?,
    val downwardAvoidanceEnabled: Boolean?,
    val upwardAvoidanceEnabled: Boolean?,
    val horizontalAvoidanceWorking: Boolean?,
    val downwardAvoidanceWorking: Boolean?,
    val upwardAvoidanceWorking: Boolean?,
    val horizontalBrakingDistanceM: Double?,
    val downwardBrakingDistanceM: Double?,
    val upwardBrakingDistanceM: Double?,
    val obstacleAvoidanceType: String?,
    val horizontalAngleIntervalDeg: Int? = null,
    val horizontalObstacleDistancesM: List<Double?> = emptyList(),
    val mode: PerceptionSafetyMode,
    val message: String,
    val timestampMs: Long = System.currentTimeMillis()
)
