/*
 * Combines network health, laser health and the gateway's RTK state into one RuntimeHealthSnapshot
 * that is handed to onChanged. Network and laser callbacks cache their latest snapshot and
 * republish it. A one-second heartbeat re-invokes gateway.startRuntimeMonitoring and also
 * republishes. onChanged can therefore run from several threads: monitor callbacks, the Default
 * dispatcher and callers of onProductConnected or onProductDisconnected.
 */
package lv.sybevex.poleinspection.runtime

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import lv.sybevex.poleinspection.dji.DjiMsdkGateway

/**
 * productState returns (connected, productId); the laser supervisor reads only the connected
 * flag.
 */
class RuntimeHealthSupervisor(
    context: Context,
    private val gateway: DjiMsdkGateway,
    private val productState: () -> Pair<Boolean, Int?>,
    private val onChanged: (RuntimeHealthSnapshot) -> Unit,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var heartbeatJob: Job? = null
    /**
     * Set on each start and reported as keepAliveStartedAtMs; null until start runs.
     */
    @Volatile private var startedAtMs: Long? = null

    /**
     * Each network change pushes the validated flag into the gateway before caching the snapshot
     * and publishing.
     */
    private val networkMonitor = NetworkHealthMonitor(appContext) { snapshot ->
        gateway.setInternetValidated(snapshot.validated)
        networkSnapshot = snapshot
        publish()
    }

    /**
     * Shares this supervisor's scope; the connected flag comes from productState each time the
     * lambda is invoked.
     */
    private val laserSupervisor = LaserHealthSupervisor(scope, { productState().first }, { snapshot ->
        laserSnapshot = snapshot
        publish()
    })

    /**
     * Volatile because callbacks write these while buildSnapshot reads them on other threads;
     * defaults stand in until the first callback.
     */
    @Volatile private var networkSnapshot = NetworkHealthSnapshot()
    @Volatile private var laserSnapshot = LaserHealthSnapshot()

    fun start() {
        // A second start while the heartbeat runs does nothing, so monitors are not started twice.
        if (heartbeatJob?.isActive == true) return
        startedAtMs = System.currentTimeMillis()
        networkMonitor.start()
        laserSupervisor.start()
        gateway.startRuntimeMonitoring()
        heartbeatJob = scope.launch {
            while (isActive) {
                // Re-invoking and publishing every second keeps updatedAtMs moving even when no
                // monitor reports a change.
                gateway.startRuntimeMonitoring()
                publish()
                delay(1_000)
            }
        }
    }

    suspend fun stop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        // Laser shutdown is capped at 1.5 s; on timeout the rest of stop still runs.
        withTimeoutOrNull(1_500) { laserSupervisor.stop(false) }
        networkMonitor.stop()
        gateway.setInternetValidated(false)
        gateway.stopRuntimeMonitoring()
        scope.cancel()
    }

    fun current(): RuntimeHealthSnapshot = buildSnapshot()

    fun onProductConnected() {
        gateway.onProductConnected()
        publish()
    }

    fun onProductDisconnected() {
        gateway.onProductDisconnected()
        publish()
    }

    private fun publish() {
        onChanged(buildSnapshot())
    }

    private fun buildSnapshot(): RuntimeHealthSnapshot {
        val (connected, productId) = productState()
        return RuntimeHealthSnapshot(
            productConnected = connected,
            productId = productId,
            network = networkSnapshot,
            rtk = gateway.rtkHealthSnapshot,
            laser = laserSnapshot,
            keepAliveStartedAtMs = startedAtMs,
            updatedAtMs = System.currentTimeMillis(),
        )
    }
}
