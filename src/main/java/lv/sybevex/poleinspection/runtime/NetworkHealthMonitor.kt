/*
 * Tracks the device's default network through ConnectivityManager callbacks and reduces it to a
 * NetworkHealthSnapshot of availability, validation, transport and metering. start seeds the state
 * from the currently active network, then registers a default-network callback. If that
 * registration throws, it falls back to a callback filtered on the INTERNET capability. publish
 * stamps each value with the time and forwards it to onChanged only when one of the four reported
 * fields differs. stop unregisters the callback; start can then be called again.
 */
package lv.sybevex.poleinspection.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import java.util.concurrent.atomic.AtomicBoolean

class NetworkHealthMonitor(
    context: Context,
    private val onChanged: (NetworkHealthSnapshot) -> Unit
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Makes start and stop idempotent, and lets start be retried after both registrations fail.
     */
    private val started = AtomicBoolean(false)

    @Volatile
    private var snapshot: NetworkHealthSnapshot = NetworkHealthSnapshot()

    @Volatile
    private var currentNetwork: Network? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            currentNetwork = network
            // copy keeps the previous metered flag, and reports validated false and transport
            // UNKNOWN until onCapabilitiesChanged supplies the real values.
            publish(
                snapshot.copy(
                    available = true,
                    transport = "UNKNOWN",
                    validated = false
                )
            )
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            currentNetwork = network

            // The first match wins, so a network that reports both Wi-Fi and VPN transports is
            // labelled WIFI.
            val transport = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                else -> "OTHER"
            }

            // "available" here means the network has the INTERNET capability, not just that it is
            // connected.
            val available = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // A network counts as metered unless it explicitly has NOT_METERED.
            val metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

            publish(
                NetworkHealthSnapshot(
                    available = available,
                    validated = validated,
                    transport = transport,
                    metered = metered
                )
            )
        }

        override fun onLost(network: Network) {
            // Ignores the loss of any network other than the tracked one, so a second network
            // disappearing does not blank out the current state.
            if (currentNetwork == null || currentNetwork == network) {
                currentNetwork = null
                publish(NetworkHealthSnapshot())
            }
        }

        override fun onUnavailable() {
            currentNetwork = null
            publish(NetworkHealthSnapshot())
        }
    }

    fun start() {
        if (!started.compareAndSet(false, true)) return

        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)

        if (activeNetwork != null && capabilities != null) {
            // Calls the handler directly, so current() reflects the active network before the
            // first system callback arrives.
            callback.onCapabilitiesChanged(activeNetwork, capabilities)
        } else {
            publish(NetworkHealthSnapshot())
        }

        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
            try {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()

                connectivityManager.registerNetworkCallback(request, callback)
            } catch (_: Throwable) {
                // Clearing the flag lets a later start try to register again.
                started.set(false)
                publish(NetworkHealthSnapshot())
            }
        }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return

        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
        }

        // The last snapshot is kept after stop, so current() still returns the final state that
        // was observed.
        currentNetwork = null
    }

    fun current(): NetworkHealthSnapshot = snapshot

    private fun publish(value: NetworkHealthSnapshot) {
        val stamped = value.copy(updatedAtMs = System.currentTimeMillis())

        val sameState = stamped.available == snapshot.available &&
            stamped.validated == snapshot.validated &&
            stamped.transport == snapshot.transport &&
            stamped.metered == snapshot.metered

        // When nothing visible changed, the old snapshot is kept, including its updatedAtMs, so
        // that timestamp marks the last visible change rather than the last callback.
        if (sameState) return

        snapshot = stamped
        onChanged(snapshot)
    }
}
