/*
 * Turns raw DJI RTK network (NTRIP) service strings into short Latvian status text by keyword
 * matching on trimmed, case-normalized copies. The normalized state and error are recomputed on
 * every access. hasError and the companion helpers treat "already started" messages as non-errors
 * in the compact line. compactUiText returns one status line, while detailedUiText lists the raw
 * state, operation and error together.
 */
package lv.sybevex.poleinspection.dji

import java.util.Locale

data class RtkNetworkServiceSnapshot(
    val stateText: String = "UNKNOWN",
    val stateUpdatedAtMs: Long = 0L,
    val errorText: String? = null,
    val errorUpdatedAtMs: Long = 0L,
    val operationText: String? = null,
    val operationUpdatedAtMs: Long = 0L
) {
    private val normalizedState: String
        get() = stateText.trim().uppercase(Locale.ROOT)

    private val normalizedError: String
        get() = errorText.orEmpty().trim().lowercase(Locale.ROOT)

    /**
     * These are plain substring checks, so "RECEIV" matches both RECEIVING and RECEIVED.
     */
    fun isCorrectionFlowLikelyActive(): Boolean {
        return normalizedState.contains("TRANSMIT") ||
            normalizedState.contains("TRANSFER") ||
            normalizedState.contains("RECEIV")
    }

    fun isServiceLikelyStopped(): Boolean {
        return normalizedState.contains("STOP") ||
            normalizedState.contains("IDLE") ||
            normalizedState.contains("DISCONNECT")
    }

    /**
     * An error such as "Service already running" doesn't count, so compactUiText falls through to
     * the state-based text.
     */
    val hasError: Boolean
        get() = !errorText.isNullOrBlank() && !isAlreadyStartedMessage(normalizedError)

    fun compactUiText(): String {
        if (hasError) return friendlyErrorText(errorText.orEmpty())

        // Branch order matters: "DISCONNECTED" contains "CONNECT" and is excluded explicitly, and
        // "RESTARTING" hits the START branch before REBOOT or STOP are tested.
        return when {
            isCorrectionFlowLikelyActive() -> "NTRIP: KOREKCIJAS SAŅEM"
            normalizedState.contains("CONNECT") && !normalizedState.contains("DISCONNECT") -> "NTRIP: PIESLĒDZAS / PIESLĒGTS"
            normalizedState.contains("START") || normalizedState.contains("RUN") -> "NTRIP: SERVISS STARTĒTS"
            normalizedState.contains("REBOOT") -> "NTRIP: NEPIECIEŠAMA DRONA PĀRSTARTĒŠANA"
            isServiceLikelyStopped() -> "NTRIP: SERVISS APTURĒTS"
            // Operation text is shown only when no state keyword matched.
            !operationText.isNullOrBlank() -> "NTRIP: ${operationText.orEmpty().trim()}"
            normalizedState.isNotBlank() && normalizedState != "UNKNOWN" -> "NTRIP: $normalizedState"
            else -> "NTRIP: GAIDA SERVISA STĀVOKLI"
        }
    }

    fun detailedUiText(): String {
        val lines = mutableListOf<String>()
        // Uses the raw stateText, so casing and spacing appear as DJI reported them.
        lines += "DJI state: ${stateText.ifBlank { "UNKNOWN" }}"
        operationText?.takeIf { it.isNotBlank() }?.let { lines += "Darbība: $it" }
        errorText?.takeIf { it.isNotBlank() }?.let {
            lines += friendlyErrorText(it)
            lines += "DJI kļūda: $it"
        }
        return lines.joinToString(separator = "\n")
    }

    companion object {
        /**
         * Lowercases its input itself because callers pass both raw and already-lowercased text,
         * e.g. "Already RUNNING" matches the first clause.
         */
        fun isAlreadyStartedMessage(raw: String): Boolean {
            val value = raw.trim().lowercase(Locale.ROOT)
            return (value.contains("already") && (value.contains("start") || value.contains("running"))) ||
                value.contains("jau ir start") ||
                value.contains("already started")
        }

        /**
         * The first matching branch wins, so "host not found" is reported as a mount point
         * problem, and "connect timed out" as a timeout rather than unreachable.
         */
        fun friendlyErrorText(raw: String): String {
            val trimmed = raw.trim()
            val value = trimmed.lowercase(Locale.ROOT)
            return when {
                isAlreadyStartedMessage(value) -> "NTRIP: SERVISS JAU DARBOJAS — tā nav paroles kļūda"
                value.contains("password") || value.contains("username") || value.contains("user name") || value.contains("login") || value.contains("auth") || value.contains("unauthorized") || value.contains("401") -> "NTRIP KĻŪDA: AUTORIZĀCIJA NEIZDEVĀS — pārbaudi lietotāju un paroli"
                value.contains("mount") || value.contains("source table") || value.contains("not found") || value.contains("404") -> "NTRIP KĻŪDA: MOUNT POINT NAV PIEEJAMS"
                value.contains("timeout") || value.contains("timed out") -> "NTRIP KĻŪDA: SAVIENOJUMA TIMEOUT"
                value.contains("network") || value.contains("socket") || value.contains("host") || value.contains("dns") || value.contains("connect") -> "NTRIP KĻŪDA: SERVERIS VAI INTERNETS NAV SASNIEDZAMS"
                // Blank input reaches this branch only because no keyword can match an empty
                // string.
                trimmed.isBlank() -> "NTRIP KĻŪDA: nezināma DJI servisa kļūda"
                else -> "NTRIP KĻŪDA: $trimmed"
            }
        }
    }
}
