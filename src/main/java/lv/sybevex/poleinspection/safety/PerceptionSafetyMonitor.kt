/*
 * Subscribes to PerceptionManager obstacle and perception-info listeners and keeps the latest of
 * each with its arrival time. snapshot() turns them into a PerceptionSafetySnapshot with a mode
 * and message. Each listener calls onUpdate so a caller can re-query snapshot(). start and stop
 * are synchronized and do nothing when already in the requested state. Obstacle data older than
 * 1.5 s, or never received, yields DATA_UNAVAILABLE and blanks every obstacle-derived field.
 * Avoidance settings from perception info are reported whatever their age.
 */
package lv.sybevex.poleinspection.safety

import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import lv.sybevex.poleinspection.model.PerceptionSafetyMode
import lv.sybevex.poleinspection.model.PerceptionSafetySnapshot

class PerceptionSafetyMonitor(
    private val onUpdate: (() -> Unit)? = null,
) {
    @Volatile private var started = false
    @Volatile private var latestObstacleData: ObstacleData? = null
    @Volatile private var latestPerceptionInfo: PerceptionInfo? = null
    /**
     * Zero means no obstacle data has arrived yet; snapshot then reports no age and treats the
     * data as stale.
     */
    @Volatile private var lastObstacleDataMs: Long = 0L
    @Volatile private var lastPerceptionInfoMs: Long = 0L

    private val obstacleDataListener = ObstacleDataListener { data ->
        latestObstacleData = data
        lastObstacleDataMs = System.currentTimeMillis()
        onUpdate?.invoke()
    }

    private val perceptionInformationListener = PerceptionInformationListener { info ->
        latestPerceptionInfo = info
        lastPerceptionInfoMs = System.currentTimeMillis()
        onUpdate?.invoke()
    }

    @Synchronized
    fun start() {
        if (started) return
        val manager = PerceptionManager.getInstance()
        manager.addObstacleDataListener(obstacleDataListener)
        manager.addPerceptionInformationListener(perceptionInformationListener)
        started = true
    }

    @Synchronized
    fun stop() {
        if (!started) return
        val manager = PerceptionManager.getInstance()
        // Removal failures are swallowed so started still returns to false and start can
        // re-register later.
        runCatching { manager.removeObstacleDataListener(obstacleDataListener) }
        runCatching { manager.removePerceptionInformationListener(perceptionInformationListener) }
        started = false
    }

    fun snapshot(relativeAltitudeM: Double?): PerceptionSafetySnapshot {
        val now = System.currentTimeMillis()
        val obstacle = latestObstacleData
        val info = latestPerceptionInfo
        // Example: data received at 10_000 and now 11_200 gives age 1200, which is fresh; at
        // 11_600 the age is 1600, which is stale.
        val obstacleAgeMs = lastObstacleDataMs.takeIf { it > 0L }?.let { now - it }
        val obstacleFresh = obstacleAgeMs != null && obstacleAgeMs <= 1_500L

        // Raw values are millimetres, so 2500 becomes 2.5 m; out-of-range values become null.
        val downwardM = obstacle?.downwardObstacleDistance?.toDistanceMetersOrNull()
        val upwardM = obstacle?.upwardObstacleDistance?.toDistanceMetersOrNull()
        // Null entries are kept so each list index still matches its angular sector; a missing
        // array gives an empty list.
        val horizontalDistancesM = obstacle?.horizontalObstacleDistance
            ?.map { it.toDistanceMetersOrNull() }
            .orEmpty()
        // A zero or negative interval is reported as null.
        val horizontalAngleIntervalDeg = obstacle?.horizontalAngleInterval?.takeIf { it > 0 }
        // Null when no horizontal sector holds an in-range reading.
        val minHorizontalM = horizontalDistancesM.filterNotNull().minOrNull()
        // Example: relative altitude 12.0 and downward distance 2.5 give 9.5. The result is null
        // for a non-finite altitude, a missing or out-of-range downward reading, or stale data.
        val altitudeAboveObstacleM = if (relativeAltitudeM == null || relativeAltitudeM.isInfinite() || relativeAltitudeM.isNaN() || downwardM == null || !obstacleFresh) {
            null
        } else {
            relativeAltitudeM - downwardM
        }

        val safetyMode: PerceptionSafetyMode
        val safetyMessage: String
        // Only freshness and the nearest horizontal distance pick the mode; upward and downward
        // distances never change it.
        when {
            !obstacleFresh -> {
                safetyMode = PerceptionSafetyMode.DATA_UNAVAILABLE
                safetyMessage = "Perception obstacle dati nav svaigi"
            }

            else -> {
                val horizontal = minHorizontalM

                when {
                    // Both bands give CAUTION, and only the message differs. A distance of 0.6 m
                    // hits this branch and 2.0 m hits the next one. A distance of 3.01 m, or no
                    // valid reading, gives NORMAL.
                    horizontal != null && horizontal <= 0.75 -> {
                        safetyMode = PerceptionSafetyMode.CAUTION
                        safetyMessage = "Ļoti tuvs horizontāls šķērslis: ${"%.2f".format(horizontal)} m"
                    }

                    horizontal != null && horizontal <= 3.00 -> {
                        safetyMode = PerceptionSafetyMode.CAUTION
                        safetyMessage = "Tuvs horizontāls šķērslis: ${"%.2f".format(horizontal)} m"
                    }

                    else -> {
                        safetyMode = PerceptionSafetyMode.NORMAL
                        safetyMessage = "Perception monitorings aktīvs"
                    }
                }
            }
        }

        // Obstacle-derived fields become null or empty when stale. Braking distances that are
        // non-finite or not positive become null. relativeAltitudeM is passed through unchanged,
        // even when it is NaN.
        return PerceptionSafetySnapshot(
            relativeAltitudeM = relativeAltitudeM,
            downwardDistanceM = if (obstacleFresh) downwardM else null,
            estimatedGroundAltRelativeM = altitudeAboveObstacleM,
            upwardDistanceM = if (obstacleFresh) upwardM else null,
            nearestHorizontalDistanceM = if (obstacleFresh) minHorizontalM else null,
            dataAgeMs = obstacleAgeMs,
            horizontalAvoidanceEnabled = info?.isHorizontalObstacleAvoidanceEnabled,
            downwardAvoidanceEnabled = info?.isDownwardObstacleAvoidanceEnabled,
            upwardAvoidanceEnabled = info?.isUpwardObstacleAvoidanceEnabled,
            horizontalAvoidanceWorking = horizontalWorking(info),
            downwardAvoidanceWorking = info?.downwardObstacleAvoidanceWorking,
            upwardAvoidanceWorking = info?.upwardObstacleAvoidanceWorking,
            horizontalBrakingDistanceM = info?.horizontalObstacleAvoidanceBrakingDistance
                ?.takeIf { it.isFinite() && it > 0.0 },
            downwardBrakingDistanceM = info?.downwardObstacleAvoidanceBrakingDistance
                ?.takeIf { it.isFinite() && it > 0.0 },
            upwardBrakingDistanceM = info?.upwardObstacleAvoidanceBrakingDistance
                ?.takeIf { it.isFinite() && it > 0.0 },
            obstacleAvoidanceType = info?.obstacleAvoidanceType?.name,
            horizontalAngleIntervalDeg = if (obstacleFresh) horizontalAngleIntervalDeg else null,
            horizontalObstacleDistancesM = if (obstacleFresh) horizontalDistancesM else emptyList(),
            mode = safetyMode,
            message = safetyMessage,
            timestampMs = now,
        )
    }

    /**
     * Returns true if any of the forward, backward, left or right sides is working and false if
     * every reported side is not. It returns null when info is missing or all four values are
     * null.
     */
    private fun horizontalWorking(info: PerceptionInfo?): Boolean? {
        if (info == null) return null
        val values = listOf(
            info.forwardObstacleAvoidanceWorking,
            info.backwardObstacleAvoidanceWorking,
            info.leftSideObstacleAvoidanceWorking,
            info.rightSideObstacleAvoidanceWorking,
        ).filterNotNull()
        if (values.isEmpty()) return null
        return values.any { it }
    }

    private fun Int.toDistanceMetersOrNull(): Double? {
        // Accepts 100 to 100_000 mm, that is 0.1 to 100 m; for example, 50 returns null.
        if (this < 100 || this > 100_000) return null
        return this / 1000.0
    }
}
