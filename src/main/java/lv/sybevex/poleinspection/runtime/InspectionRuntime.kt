/*
 * Coordinates the DJI SDK, one shared gateway and a foreground keep-alive service for the whole
 * process. Keep-alive needs two flags to be true at once: the app is in the foreground, and the
 * operator has asked for it. startKeepAlive and onAppForeground each launch the service once the
 * other flag is already set. onServiceStarted checks both flags again, builds the health
 * supervisor lazily under the shared lock, and starts it. Product connection events are stored in
 * volatile fields and passed to the supervisor, and its snapshots are copied into runtimeHealth.
 */
package lv.sybevex.poleinspection.runtime

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import lv.sybevex.poleinspection.dji.DjiMsdkGateway
import lv.sybevex.poleinspection.dji.DjiSdkInitializer

/**
 * Process-wide owner of the DJI SDK and runtime ownership lifecycle.
 */
object InspectionRuntime {
    private const val TAG = "PoleRuntime"
    /**
     * Guards lazy creation of the gateway and the supervisor, so concurrent callers never build
     * two of either.
     */
    private val lock = Any()

    @Volatile private var appContext: Context? = null
    @Volatile private var gatewayInstance: DjiMsdkGateway? = null
    @Volatile private var productConnected = false
    @Volatile private var productId: Int? = null
    @Volatile private var appForeground = false
    @Volatile private var operatorKeepAliveRequested = false
    @Volatile private var keepAliveRunning = false
    @Volatile private var supervisor: RuntimeHealthSupervisor? = null
    @Volatile private var runtimeHealth = RuntimeHealthSnapshot()
    @Volatile private var runtimeLogSink: ((String) -> Unit)? = null

    fun initialize(context: Context) {
        val app = context.applicationContext
        appContext = app

        // Connection state is always stored, but it reaches the supervisor only while both
        // keep-alive flags are set; onServiceStarted later replays a connected state that was
        // missed.
        DjiSdkInitializer.setProductEventCallback { connected, id, _ ->
            productConnected = connected
            productId = id
            if (appForeground && operatorKeepAliveRequested) {
                if (connected) supervisor?.onProductConnected() else supervisor?.onProductDisconnected()
            }
        }
        DjiSdkInitializer.init(app) { line ->
            runtimeLogSink?.invoke(line)
        }
    }

    fun gateway(context: Context? = null): DjiMsdkGateway {
        context?.let(::initialize)
        // Lock-free fast path; the synchronized block checks the field again before constructing a
        // gateway.
        gatewayInstance?.let { return it }
        return synchronized(lock) {
            gatewayInstance ?: DjiMsdkGateway(
                appContext ?: error("InspectionRuntime nav inicializēts")
            ).also { gatewayInstance = it }
        }
    }

    fun setRuntimeLogSink(sink: ((String) -> Unit)?) { runtimeLogSink = sink }

    fun startKeepAlive(context: Context) {
        initialize(context)
        operatorKeepAliveRequested = true
        Log.i(TAG, "KEEP-ALIVE requested by operator")
        // In the background only the flag is recorded, so onAppForeground launches the service
        // when the app returns.
        if (appForeground) launchForegroundService(context)
    }

    fun stopKeepAlive(context: Context) {
        operatorKeepAliveRequested = false
        // Stops the service whatever the foreground state is.
        stopForegroundRuntime(context)
    }

    fun onAppForeground(context: Context) {
        initialize(context)
        appForeground = true
        Log.i(TAG, "FOREGROUND: runtime allowed")
        if (operatorKeepAliveRequested) launchForegroundService(context)
    }

    fun onAppBackground(context: Context) {
        // Stop zoom control and monitoring and drop the foreground service while in background.
        appForeground = false
        Log.i(TAG, "BACKGROUND: runtime suspended for Pilot 3")
        // Safe calls skip all three steps if no gateway has been created yet.
        gatewayInstance?.stopManualZoomWheelControl()
        gatewayInstance?.setInternetValidated(false)
        gatewayInstance?.stopRuntimeMonitoring()
        stopForegroundRuntime(context)
    }

    private fun launchForegroundService(context: Context) {
        val intent = Intent(context, InspectionKeepAliveService::class.java)
            .setAction(InspectionKeepAliveService.ACTION_START)
        ContextCompat.startForegroundService(context, intent)
    }

    private fun stopForegroundRuntime(context: Context) {
        context.stopService(Intent(context, InspectionKeepAliveService::class.java))
    }

    internal fun onServiceStarted(context: Context) {
        initialize(context)
        // If either flag was cleared before the service came up, the service is stopped instead of
        // monitoring.
        if (!appForeground || !operatorKeepAliveRequested) {
            keepAliveRunning = false
            stopForegroundRuntime(context)
            return
        }
        // Repeated starts while monitoring is already running and a supervisor exists do nothing.
        if (keepAliveRunning && supervisor != null) return
        keepAliveRunning = true
        Log.i(TAG, "SERVICE: foreground monitoring started")
        if (supervisor == null) synchronized(lock) {
            if (supervisor == null) {
                supervisor = RuntimeHealthSupervisor(
                    context,
                    gateway(context),
                    { productConnected to productId },
                ) { runtimeHealth = it }
            }
        }
        supervisor?.start()
        // Replays a connection that arrived while events were not being forwarded.
        if (productConnected) supervisor?.onProductConnected()
    }

    internal fun onOperatorStopRequested() {
        operatorKeepAliveRequested = false
    }

    /**
     * Suspending because the supervisor's stop is; clearing the reference makes the next start
     * build a fresh supervisor.
     */
    internal suspend fun onServiceStopped() {
        keepAliveRunning = false
        Log.i(TAG, "SERVICE: foreground monitoring stopped")
        supervisor?.stop()
        supervisor = null
    }

    fun isKeepAliveRunning(): Boolean = keepAliveRunning
    fun isAppForeground(): Boolean = appForeground
    fun isOperatorKeepAliveRequested(): Boolean = operatorKeepAliveRequested
    // Falls back to the last reported snapshot when no supervisor is running.
    fun currentHealth(): RuntimeHealthSnapshot = supervisor?.current() ?: runtimeHealth
}
