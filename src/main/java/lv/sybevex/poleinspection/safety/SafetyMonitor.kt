/*
 * Counts consecutive failed state reads and measures the distance from home across successive
 * evaluate calls, requesting RTH when either limit is passed. Both pieces of state live in the
 * singleton and are shared by every caller. After one RTH request, no further request is issued
 * from either rule until reset() clears the state. The shown code always returns hardStop as
 * false.
 */
package lv.sybevex.poleinspection.safety

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import lv.sybevex.poleinspection.model.GeoPoint

/**
 * SafetyMonitor:
 *   1) state read_ok failures  ->  3x pēc kārtas -> RTH
 *   2) HOME distance > 1500m   ->  RTH
 */
object SafetyMonitor {

    private var consecutiveStateFailures = 0
    /**
     * One flag serves both rules, so an RTH triggered by read failures also suppresses the
     * distance rule, and the reverse.
     */
    private var rthAlreadyTriggered = false
    private const val STATE_FAIL_LIMIT = 3
    private const val MAX_HOME_DISTANCE_M = 1500.0

    fun reset() {
        consecutiveStateFailures = 0
        rthAlreadyTriggered = false
    }

    fun evaluate(snapshot: SafetySnapshot): SafetyDecision {
        // ja state_read_ok = false
        if (!snapshot.stateReadOk) {
            consecutiveStateFailures += 1

            // The third consecutive failure triggers the request. Later failures keep incrementing
            // the counter but return only warnings while the flag stays set.
            if (consecutiveStateFailures >= STATE_FAIL_LIMIT && !rthAlreadyTriggered) {
                rthAlreadyTriggered = true
                return SafetyDecision(
                    requestRth = true,
                    hardStop = false,
                    reason = "SAFETY: drone state nav ${consecutiveStateFailures}x, sākam RTH"
                )
            }

            return SafetyDecision(
                requestRth = false,
                hardStop = false,
                reason = "SAFETY WARN: drone state nav ${consecutiveStateFailures}x"
            )
        }

        // Any successful read clears the count, so only unbroken runs of failures reach the limit.
        consecutiveStateFailures = 0

        // If either position is null, the distance check is skipped and the result is OK.
        if (snapshot.dronePosition != null && snapshot.homePosition != null) {
            val distance =
                distanceMeters(
                    from = snapshot.homePosition,
                    to = snapshot.dronePosition
                )

            if (distance > MAX_HOME_DISTANCE_M && !rthAlreadyTriggered) {
                rthAlreadyTriggered = true

                return SafetyDecision(
                    requestRth = true,
                    hardStop = false,
                    reason = "SAFETY: HOME distance ${"%.0f".format(distance)}m > 1500m, sākam RTH"
                )
            }
        }

        return SafetyDecision(
            requestRth = false,
            hardStop = false,
            reason = "SAFETY: OK"
        )
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in metres; e.g. a
     * 0.01° latitude difference at the same longitude gives about 1112 m.
     */
    private fun distanceMeters(from: GeoPoint, to: GeoPoint): Double {
        val r = 6371000.0

        val lat1 = Math.toRadians(from.lat)
        val lat2 = Math.toRadians(to.lat)

        val dLat = Math.toRadians(to.lat - from.lat)
        val dLon = Math.toRadians(to.lon - from.lon)

        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(lat1) * cos(lat2) *
                sin(dLon / 2) * sin(dLon / 2)

        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return r * c
    }
}
