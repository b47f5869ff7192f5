/*
 * Wraps the DJI SDKManager in a process-wide singleton. init starts SDK initialization at most
 * once and installs a callback that sends each registration result, product event and progress
 * report to logcat and to up to two log sinks. Product connect, disconnect and change events also
 * go to an optional product callback. register then calls registerApp, guarded so it neither
 * repeats after success nor overlaps a pending attempt. The guard flags are cleared only by the
 * callbacks installed in init or by a synchronous throw, so init must run before register. Sinks,
 * callback and flags are read from SDK callbacks without locks, hence volatile or atomic fields.
 */
package lv.sybevex.poleinspection.dji

import android.content.Context
import android.util.Log
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile

object DjiSdkInitializer {

    @Volatile
    private var runtimeLogSink: ((String) -> Unit)? = null

    @Volatile
    private var uiLogSink: ((String) -> Unit)? = null

    private val initialized = AtomicBoolean(false)
    private val registrationInProgress = AtomicBoolean(false)

    @Volatile
    private var registered: Boolean = false

    @Volatile
    private var productEventCallback: ((Boolean, Int, String) -> Unit)? = null

    private const val TAG = "PoleDJI"

    fun setUiLogSink(sink: (String) -> Unit) {
        uiLogSink = sink
    }

    fun setProductEventCallback(callback: (Boolean, Int, String) -> Unit) {
        productEventCallback = callback
    }

    fun init(context: Context, onLog: (String) -> Unit = {}) {
        // The default onLog is a non-null no-op, so the first init call always fills this sink and
        // later calls never replace it.
        if (runtimeLogSink == null) {
            runtimeLogSink = onLog
        }

        // initialized is never reset, so a second or concurrent init only logs, and a failed init
        // cannot be retried in this process.
        if (!initialized.compareAndSet(false, true)) {
            logToBoth("DJI SDK: inicializācija jau ir aktīva")
            return
        }

        logToBoth("DJI SDK: inicializācija sākta")

        // Passing applicationContext means the SDK holds the application, not a caller's Activity
        // or Service.
        SDKManager.getInstance().init(
            context.applicationContext,
            object : SDKManagerCallback {
                override fun onRegisterSuccess() {
                    registered = true
                    registrationInProgress.set(false)
                    logToBoth("DJI SDK: reģistrācija veiksmīga")
                }

                // Clearing both flags here lets a later register call try again.
                override fun onRegisterFailure(error: IDJIError?) {
                    registered = false
                    registrationInProgress.set(false)
                    logToBoth("DJI SDK: reģistrācija neizdevās: ${error?.description() ?: "unknown error"}")
                }

                override fun onProductConnect(productId: Int) {
                    val message = "DJI SDK: produkts pieslēgts, productId=$productId"
                    logToBoth(message)
                    productEventCallback?.invoke(true, productId, message)
                }

                override fun onProductDisconnect(productId: Int) {
                    val message = "DJI SDK: produkts atvienots, productId=$productId"
                    logToBoth(message)
                    productEventCallback?.invoke(false, productId, message)
                }

                // A product change is reported as connected (true), the same as a connect.
                override fun onProductChanged(productId: Int) {
                    val message = "DJI SDK: produkts mainījās, productId=$productId"
                    logToBoth(message)
                    productEventCallback?.invoke(true, productId, message)
                }

                override fun onInitProcess(
                    event: DJISDKInitEvent,
                    totalProcess: Int
                ) {
                    logToBoth(
                        "DJI SDK init: ${event.name} $totalProcess"
                    )
                }

                override fun onDatabaseDownloadProgress(
                    current: Long,
                    total: Long
                ) {
                    logToBoth("DJI SDK DB download: $current / $total")
                }
            }
        )
    }

    fun register(onLog: (String) -> Unit = {}) {
        // Unlike init's sink, this one is replaced on every call, so register() with no argument
        // swaps the previous UI sink for a no-op.
        uiLogSink = onLog

        if (registered) {
            logToBoth("DJI SDK: registerApp jau pabeigts")
            return
        }

        // The flag stays true until onRegisterSuccess or onRegisterFailure runs; if neither ever
        // fires, every later call just logs and returns.
        if (!registrationInProgress.compareAndSet(false, true)) {
            logToBoth("DJI SDK: registerApp jau notiek")
            return
        }

        try {
            logToBoth("DJI SDK: registerApp izsaukts")
            SDKManager.getInstance().registerApp()
        } catch (t: Throwable) {
            registrationInProgress.set(false)
            logToBoth("DJI SDK: registerApp kļūda: ${t.message ?: t::class.java.simpleName}")
        }
    }

    fun isRegistered(): Boolean = registered

    /**
     * Order is logcat, then the runtime sink, then the UI sink; if a sink throws, later sinks are
     * skipped and the exception reaches the caller or SDK callback.
     */
    private fun logToBoth(message: String) {
        Log.i(TAG, message)
        runtimeLogSink?.invoke(message)
        uiLogSink?.invoke(message)
    }
}
