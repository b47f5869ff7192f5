/*
 * Runs a repeating coroutine poll that keeps the drone's laser rangefinder on only while the
 * gimbal points at nadir, and reports each tick's verdict as a LaserHealthSnapshot. start launches
 * a loop that calls superviseOnce every 500 ms. superviseOnce reads the connection state, gimbal
 * pitch and laser readback through DjiRngReader, and picks one state per tick. When readings go
 * stale, it switches the laser off and on again with a growing backoff. publish replaces the
 * snapshot on every tick but calls onChanged only when a visible field differs.
 */
package lv.sybevex.poleinspection.runtime

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import lv.sybevex.poleinspection.dji.DjiRngReader

class LaserHealthSupervisor(
    private val scope: CoroutineScope,
    private val productConnected: () -> Boolean,
    private val onChanged: (LaserHealthSnapshot) -> Unit
) {
    companion object {
        private const val POLL_INTERVAL_MS = 500L
        private const val NO_MEASUREMENT_RESTART_MS = 4_000L
        private const val RESTART_OFF_MS = 250L
        /**
         * Passed to DjiRngReader.isNadirPitch together with the pitch read on each tick.
         */
        private const val NADIR_TOLERANCE_DEG = 3.0
    }

    private var job: Job? = null
    @Volatile private var snapshot: LaserHealthSnapshot = LaserHealthSnapshot()

    /**
     * These four fields are read and written only from superviseOnce and publish, so they hold the
     * state that carries from one tick to the next.
     */
    private var restartCount = 0
    private var nextRestartAllowedMs = 0L
    private var lastValidMeasurementMs = 0L
    /**
     * A value of 0 means "not at nadir"; the first nadir tick records its time here, and staleness
     * is measured from that time.
     */
    private var nadirEnteredAtMs = 0L

    fun start() {
        // Returns early if a job is already running, so calling start twice never starts two
        // loops.
        if (job?.isActive == true) return

        job = scope.launch {
            while (isActive) {
                try {
                    superviseOnce()
                } catch (exception: Throwable) {
                    // Cancellation is rethrown so that stop actually ends the loop; any other
                    // failure becomes an ERROR snapshot and polling continues.
                    if (exception is CancellationException) throw exception
                    publish(
                        state = LaserHealthState.ERROR,
                        enabled = DjiRngReader.readLaserMeasureEnabledQuiet(),
                        message = "Laser watchdog error: ${exception.message ?: exception.javaClass.simpleName}"
                    )
                }

                delay(POLL_INTERVAL_MS)
            }
        }
    }

    suspend fun stop(disableLaser: Boolean) {
        // cancel does not wait for the loop to finish, so a tick that is already running still
        // continues until its next suspension point.
        job?.cancel()
        job = null

        if (disableLaser) {
            DjiRngReader.setLaserMeasureEnabled(false)
        }
    }

    fun current(): LaserHealthSnapshot = snapshot

    private suspend fun superviseOnce() {
        // The disconnected branch clears only the nadir entry time; restartCount and
        // lastValidMeasurementMs keep their values.
        if (!productConnected()) {
            nadirEnteredAtMs = 0L
            publish(LaserHealthState.ERROR, enabled = null, message = "Drone disconnected")
            return
        }

        val now = System.currentTimeMillis()
        val gimbalPitch = DjiRngReader.readGimbalPitchDeg()
        val isNadirNow = DjiRngReader.isNadirPitch(gimbalPitch, NADIR_TOLERANCE_DEG)
        val enabledReadback = DjiRngReader.readLaserMeasureEnabledQuiet()

        // Leaving nadir resets all restart bookkeeping, so the next nadir entry starts with a
        // fresh 4 s grace period and the shortest backoff.
        if (!isNadirNow) {
            nadirEnteredAtMs = 0L
            lastValidMeasurementMs = 0L
            restartCount = 0
            nextRestartAllowedMs = 0L

            if (enabledReadback == true) {
                DjiRngReader.setLaserMeasureEnabled(false)
            }

            publish(
                state = LaserHealthState.OFF_NON_NADIR,
                enabled = false,
                message = "Laser OFF: gimbal nav NADIR"
            )
            return
        }

        if (nadirEnteredAtMs == 0L) {
            nadirEnteredAtMs = now
        }

        val info = if (enabledReadback == true) {
            DjiRngReader.readLaserMeasureInfoQuiet()
        } else {
            null
        }

        // A usable reading counts as proof of health: it clears the restart count and any pending
        // backoff.
        if (enabledReadback == true && DjiRngReader.isUsableMeasurement(info)) {
            lastValidMeasurementMs = now
            restartCount = 0
            nextRestartAllowedMs = 0L

            publish(
                state = LaserHealthState.VALID,
                enabled = true,
                message = "Laser OK: ${"%.2f".format(info!!.distance)} m"
            )
            return
        }

        // Readback reports the laser as off; switch it back on.
        if (enabledReadback != true) {
            // A failed switch-on waits out its backoff before the next attempt.
            if (now < nextRestartAllowedMs) return
            publish(
                state = LaserHealthState.STARTING,
                enabled = enabledReadback,
                message = "Laser readback OFF; ieslēdzam"
            )

            val result = DjiRngReader.setLaserMeasureEnabled(true)

            if (result.isFailure) {
                // restartCount is not raised here, so repeated switch-on failures keep waiting at
                // the current backoff level, for example 1000 ms while the count is 0.
                nextRestartAllowedMs = now + nextBackoffMs()
                publish(
                    state = LaserHealthState.ERROR,
                    enabled = false,
                    message = "Laser ON failed: ${result.exceptionOrNull()?.message}"
                )
            }

            return
        }

        // Staleness counts from the later of nadir entry and the last valid reading. For example,
        // nadir entered at 10000 with no valid reading gives 3000 at 13000, so the tick waits, and
        // 4000 at 14000, so it restarts.
        val staleForMs = now - maxOf(
            nadirEnteredAtMs,
            lastValidMeasurementMs
        )

        // Between restarts the backoff holds this branch, because staleness keeps growing after a
        // restart. In the example, a restart at 14000 sets restartCount to 1 and blocks further
        // restarts until 16000. The next restart then gets 5000 ms.
        if (staleForMs < NO_MEASUREMENT_RESTART_MS || now < nextRestartAllowedMs) {
            publish(
                state = LaserHealthState.WAITING_FOR_TARGET,
                enabled = true,
                message = "Laser ON; gaida derīgu atstarojumu"
            )
            return
        }

        publish(
            state = LaserHealthState.RESTARTING,
            enabled = true,
            message = "Laser stale ${staleForMs} ms; OFF/ON restart"
        )

        DjiRngReader.setLaserMeasureEnabled(false)
        delay(RESTART_OFF_MS)

        val restart = DjiRngReader.setLaserMeasureEnabled(true)
        restartCount += 1
        // Backoff uses the count after the increment, so the first restart already waits 2000 ms,
        // and it is measured from the tick start, before the 250 ms off delay.
        nextRestartAllowedMs = now + nextBackoffMs()

        if (restart.isFailure) {
            publish(
                state = LaserHealthState.ERROR,
                enabled = false,
                message = "Laser restart failed: ${restart.exceptionOrNull()?.message}"
            )
        }
    }

    private fun nextBackoffMs(): Long {
        // Counts of 4 and above all map to the 30 s ceiling.
        return when (restartCount.coerceAtMost(4)) {
            0 -> 1_000L
            1 -> 2_000L
            2 -> 5_000L
            3 -> 15_000L
            else -> 30_000L
        }
    }

    private fun publish(
        state: LaserHealthState,
        enabled: Boolean?,
        message: String
    ) {
        val next = LaserHealthSnapshot(
            state = state,
            enabledReadback = enabled,
            lastValidMeasurementMs = lastValidMeasurementMs.takeIf { it > 0L },
            restartCount = restartCount,
            message = message,
            changedAtMs = System.currentTimeMillis()
        )

        // changedAtMs and lastValidMeasurementMs are left out, so onChanged fires only on
        // visible changes, while the snapshot is still replaced on every poll.
        val unchanged = next.state == snapshot.state &&
            next.enabledReadback == snapshot.enabledReadback &&
            next.restartCount == snapshot.restartCount &&
            next.message == snapshot.message

        snapshot = next

        if (!unchanged) {
            onChanged(next)
        }
    }
}
