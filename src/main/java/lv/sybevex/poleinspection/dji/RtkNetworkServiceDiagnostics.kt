/*
 * Collects DJI network RTK service status into one immutable snapshot. It merges two sources: the
 * state and error callbacks of a listener registered on a manager, and operations and errors
 * reported by the app. Each change replaces latestSnapshot and is passed synchronously to the
 * single optional callback, on the thread that reported it. start and stop serialize listener
 * registration under a lock. Snapshot updates are read-copy-publish without that lock, so
 * concurrent reports can overwrite each other, and the last write wins.
 */
package lv.sybevex.poleinspection.dji

import android.util.Log
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.rtk.network.INetworkServiceInfoListener
import dji.v5.manager.interfaces.INetworkRTKManager

object RtkNetworkServiceDiagnostics {

    private const val TAG = "RtkNetworkService"

    private val lock = Any()

    @Volatile
    private var callback: ((RtkNetworkServiceSnapshot) -> Unit)? = null

    @Volatile
    private var currentManager: INetworkRTKManager? = null

    @Volatile
    private var listenerRegistered = false

    /**
     * Each update copies this value and swaps the reference whole, so readers get a complete
     * snapshot rather than half-changed fields.
     */
    @Volatile
    private var latestSnapshot = RtkNetworkServiceSnapshot()

    private val listener = object : INetworkServiceInfoListener {
        override fun onServiceStateUpdate(state: RTKServiceState) {
            // The state is judged by substrings of its text, so blank text is stored as UNKNOWN
            // and the error checks below still have something to match.
            val stateText = state.toString().ifBlank { "UNKNOWN" }
            val current = latestSnapshot
            // A state that indicates a working link clears any previously reported error
            val hasActiveConnection = stateText.contains("TRANSMIT", ignoreCase = true) ||
                stateText.contains("TRANSFER", ignoreCase = true) ||
                stateText.contains("RECEIV", ignoreCase = true) ||
                (
                    stateText.contains("CONNECTED", ignoreCase = true) &&
                    !stateText.contains("DISCONNECTED", ignoreCase = true)
                )

            publish(
                current.copy(
                    stateText = stateText,
                    stateUpdatedAtMs = System.currentTimeMillis(),
                    errorText = if (hasActiveConnection) null else current.errorText,
                    errorUpdatedAtMs = if (hasActiveConnection) 0L else current.errorUpdatedAtMs
                )
            )
            Log.i(TAG, "Network RTK state=$stateText")
        }

        override fun onErrorCodeUpdate(code: IDJIError) {
            reportError(code)
        }
    }

    /**
     * Replays the current snapshot at once so a new subscriber need not wait for the next change;
     * passing null detaches it.
     */
    fun setCallback(callback: ((RtkNetworkServiceSnapshot) -> Unit)?) {
        this.callback = callback
        callback?.invoke(latestSnapshot)
    }

    fun latest(): RtkNetworkServiceSnapshot = latestSnapshot

    fun start(manager: INetworkRTKManager) {
        synchronized(lock) {
            // If the listener is already on this same manager, the snapshot is only replayed and
            // nothing is registered again.
            if (listenerRegistered && currentManager === manager) {
                callback?.invoke(latestSnapshot)
                return
            }

            // Detaches the listener from any earlier manager first, so only one manager holds it
            // at a time.
            stopLocked()

            try {
                manager.addNetworkRTKServiceInfoListener(listener)
                currentManager = manager
                listenerRegistered = true
                reportOperation("listeneris pieslēgts")
                Log.i(TAG, "Network RTK diagnostics listener registered")
            } catch (throwable: Throwable) {
                // If registration fails, stopLocked has already cleared the flags, so a later
                // start tries again.
                reportError("Listener registration failed: ${throwable.message ?: throwable.javaClass.simpleName}")
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    fun reportOperation(text: String) {
        val current = latestSnapshot
        publish(
            current.copy(
                operationText = text,
                operationUpdatedAtMs = System.currentTimeMillis()
            )
        )
        Log.i(TAG, "Network RTK operation=$text")
    }

    fun reportError(error: IDJIError) {
        reportError(error.safeDescription())
    }

    fun reportError(text: String) {
        // Trimmed blank text becomes a generic message, so errorText is never stored empty.
        val cleaned = text.trim().ifBlank { "Unknown DJI Network RTK error" }
        val current = latestSnapshot
        publish(
            current.copy(
                errorText = cleaned,
                errorUpdatedAtMs = System.currentTimeMillis()
            )
        )
        Log.w(TAG, "Network RTK error=$cleaned")
    }

    /**
     * Operation text and its timestamp change only when a new text is given; otherwise both keep
     * their old values.
     */
    fun clearError(operationText: String? = null) {
        val current = latestSnapshot
        publish(
            current.copy(
                errorText = null,
                errorUpdatedAtMs = 0L,
                operationText = operationText ?: current.operationText,
                operationUpdatedAtMs = if (operationText != null) {
                    System.currentTimeMillis()
                } else {
                    current.operationUpdatedAtMs
                }
            )
        )
    }

    private fun stopLocked() {
        val manager = currentManager

        if (listenerRegistered && manager != null) {
            try {
                manager.removeNetworkRTKServiceInfoListener(listener)
                Log.i(TAG, "Network RTK diagnostics listener removed")
            } catch (throwable: Throwable) {
                Log.w(TAG, "Network RTK listener remove failed: ${throwable.message}")
            }
        }

        // The flags are reset even if removal threw, so the next start registers afresh.
        listenerRegistered = false
        currentManager = null
    }

    private fun publish(snapshot: RtkNetworkServiceSnapshot) {
        latestSnapshot = snapshot
        callback?.invoke(snapshot)
    }

    /**
     * Falls back to toString when the description is null, blank, or throws.
     */
    private fun IDJIError.safeDescription(): String {
        return try {
            description()?.toString()?.trim().orEmpty().ifBlank { toString() }
        } catch (_: Throwable) {
            toString()
        }
    }
}
