/*
 * Wraps the DJI custom Network RTK manager's callback-based stop and start calls as suspend
 * functions that return a Result instead of throwing. Two restart paths share one sequence: stop
 * the service, wait until diagnostics report it stopped, and then start it again. The first path
 * writes a validated profile between the stop and the start, and the second reuses the settings
 * the SDK already holds. A third path only stops the service. RtkNetworkServiceDiagnostics is
 * state shared by all paths: it is started with the manager, receives operation and error
 * messages, and its latest snapshot is polled to detect the stop.
 */
package lv.sybevex.poleinspection.dji

import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.manager.interfaces.INetworkRTKManager
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Stops, configures and restarts the DJI custom Network RTK service through
 * RTKCenter's custom RTK manager.
 */
object DjiNetworkRtkRecovery {

    fun setDiagnosticsCallback(callback: ((RtkNetworkServiceSnapshot) -> Unit)?) {
        RtkNetworkServiceDiagnostics.setCallback(callback)
    }

    /**
     * Attaches diagnostics to the custom RTK manager taken from the RTKCenter singleton, the same
     * manager every operation below uses.
     */
    fun startDiagnostics() {
        RtkNetworkServiceDiagnostics.start(RTKCenter.getInstance().customRTKManager)
    }

    fun stopDiagnostics() {
        RtkNetworkServiceDiagnostics.stop()
    }

    fun latestDiagnostics(): RtkNetworkServiceSnapshot = RtkNetworkServiceDiagnostics.latest()

    suspend fun applyProfileAndRestart(profile: RtkNetworkProfile): Result<String> {
        return try {
            // The return inside getOrElse leaves the whole function, so an invalid profile fails
            // before any SDK call is made.
            val validProfile = profile.validate().getOrElse { return Result.failure(it) }
            val manager = RTKCenter.getInstance().customRTKManager
            // Diagnostics are started before the stop request so that waitForStoppedOrSettle can
            // see a snapshot updated after that request.
            RtkNetworkServiceDiagnostics.start(manager)
            RtkNetworkServiceDiagnostics.reportOperation("pārņem RTK sesiju un uzliek ${validProfile.mountPoint}")

            // The 18 s limit covers the stop callback, a wait of up to 3.8 s, a 300 ms pause and
            // the start callback. On timeout the block yields null and the Elvis operator turns
            // that into a failure; the pending SDK continuation is cancelled, and isActive then
            // ignores any late callback.
            withTimeoutOrNull(18_000L) {
                // The time is taken before stop so that a stopped snapshot recorded earlier cannot
                // count as confirmation.
                val stopRequestedAtMs = System.currentTimeMillis()
                val stopResult = stop(manager)
                if (stopResult.isFailure) {
                    // Leaves only the timeout block, with the failure as its value, so start is
                    // never attempted after a failed stop.
                    return@withTimeoutOrNull Result.failure(
                        stopResult.exceptionOrNull()
                            ?: IllegalStateException("Iepriekšējo Network RTK sesiju neizdevās apturēt")
                    )
                }
                waitForStoppedOrSettle(stopRequestedAtMs)
                val rtkSetting = RTKCustomNetworkSetting().apply {
                    serverAddress = validProfile.serverAddress
                    port = validProfile.port
                    userName = validProfile.userName
                    password = validProfile.password
                    mountPoint = validProfile.mountPoint
                }
                // New settings are written only after the old session has stopped.
                manager.setCustomNetworkRTKSettings(rtkSetting)
                delay(300)
                start(manager, validProfile.mountPoint)
            } ?: Result.failure(IllegalStateException("Network RTK pārņemšanas timeout"))
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the caller's cancellation still propagates; every other
            // throwable becomes a reported failure.
            if (throwable is CancellationException) throw throwable
            RtkNetworkServiceDiagnostics.reportError(throwable.message ?: throwable.javaClass.simpleName)
            Result.failure(throwable)
        }
    }

    /**
     * Restarts with whatever server and mount point the SDK already stores, without writing any
     * settings.
     */
    suspend fun restartConfiguredCustomService(): Result<String> {
        return try {
            val manager = RTKCenter.getInstance().customRTKManager
            RtkNetworkServiceDiagnostics.start(manager)
            val existingSetting = manager.customNetworkRTKSettings
            // A null setting and null fields both become an empty string, so the single blank
            // check below covers every missing case.
            val serverAddress = existingSetting?.serverAddress?.trim().orEmpty()
            val mountPoint = existingSetting?.mountPoint?.trim().orEmpty()

            if (serverAddress.isBlank() || mountPoint.isBlank()) {
                return Result.failure(
                    IllegalStateException("Custom Network RTK nav konfigurēts MSDK pusē; restartu neveicam")
                )
            }
            RtkNetworkServiceDiagnostics.reportOperation("pārstartē saglabāto $mountPoint")

            // The limit is 2 s shorter than the profile path, which also writes settings and
            // pauses 300 ms.
            withTimeoutOrNull(16_000L) {
                val stopRequestedAtMs = System.currentTimeMillis()
                val stopResult = stop(manager)
                if (stopResult.isFailure) {
                    return@withTimeoutOrNull Result.failure(
                        stopResult.exceptionOrNull()
                            ?: IllegalStateException("Network RTK servisu neizdevās apturēt")
                    )
                }
                waitForStoppedOrSettle(stopRequestedAtMs)
                start(manager, mountPoint)
            } ?: Result.failure(IllegalStateException("Network RTK restart timeout"))
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            RtkNetworkServiceDiagnostics.reportError(throwable.message ?: throwable.javaClass.simpleName)
            Result.failure(throwable)
        }
    }

    /**
     * Only stop the custom Network RTK manager. Do not start or configure anything.
     * If the SDK reports that the manager is already stopped, the app intent is still satisfied.
     */
    suspend fun stopCustomService(): Result<Unit> {
        return try {
            val manager = RTKCenter.getInstance().customRTKManager
            // Unlike the restart paths, this neither starts diagnostics nor wraps the call in a
            // timeout, so it suspends until the SDK calls back or the caller cancels.
            RtkNetworkServiceDiagnostics.reportOperation("atdod RTK sesiju DJI Pilot 2")
            val stopRequestedAtMs = System.currentTimeMillis()
            val stopResult = stop(manager)
            // Only a successful stop waits for confirmation; a failure is returned unchanged.
            if (stopResult.isSuccess) {
                waitForStoppedOrSettle(stopRequestedAtMs)
                RtkNetworkServiceDiagnostics.reportOperation("RTK sesija atdota DJI Pilot 2")
            }
            stopResult
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            RtkNetworkServiceDiagnostics.reportError(throwable.message ?: throwable.javaClass.simpleName)
            Result.failure(throwable)
        }
    }

    /**
     * Waits up to 3 s for diagnostics to report the service stopped after the stop request,
     * then gives the SDK a short moment to settle.
     */
    private suspend fun waitForStoppedOrSettle(stopRequestedAtMs: Long) {
        // Example: a stop requested at t=1000 and a stopped snapshot stamped at 1200 make the
        // function return after a further 250 ms. A snapshot stamped at 900 is ignored, and if
        // nothing newer arrives the loop runs 3 s, then 800 ms, about 3.8 s in all.
        val startedAtMs = System.currentTimeMillis()
        while (System.currentTimeMillis() - startedAtMs < 3_000) {
            val latest = RtkNetworkServiceDiagnostics.latest()
            if (latest.isServiceLikelyStopped() && latest.stateUpdatedAtMs >= stopRequestedAtMs) {
                delay(250)
                return
            }
            delay(100)
        }
        delay(800)
    }

    /**
     * Resumes at most once. The isActive checks drop callbacks that arrive after a timeout or
     * after cancellation.
     */
    private suspend fun stop(manager: INetworkRTKManager): Result<Unit> = suspendCancellableCoroutine { continuation ->
        try {
            manager.stopNetworkRTKService(object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    RtkNetworkServiceDiagnostics.clearError("stop pieņemts")
                    if (continuation.isActive) continuation.resume(Result.success(Unit))
                }

                override fun onFailure(error: IDJIError) {
                    val description = error.safeDescription()
                    // Errors meaning the service was already stopped count as success, so calling
                    // stop repeatedly is harmless.
                    if (description.isAlreadyStopped()) {
                        RtkNetworkServiceDiagnostics.clearError("serviss jau bija apturēts")
                        if (continuation.isActive) continuation.resume(Result.success(Unit))
                        return
                    }
                    RtkNetworkServiceDiagnostics.reportError(description)
                    if (continuation.isActive) {
                        continuation.resume(Result.failure(IllegalStateException("Custom Network RTK stop failed: $description")))
                    }
                }
            })
        } catch (throwable: Throwable) {
            RtkNetworkServiceDiagnostics.reportError(throwable.message ?: throwable.javaClass.simpleName)
            if (continuation.isActive) continuation.resume(Result.failure(throwable))
        }
    }

    private suspend fun start(
        manager: INetworkRTKManager,
        expectedMountPoint: String
    ): Result<String> {
        // Any earlier error in diagnostics is cleared before the start attempt, so an error shown
        // afterwards belongs to this attempt.
        RtkNetworkServiceDiagnostics.clearError("startē $expectedMountPoint")
        return suspendCancellableCoroutine { continuation ->
            try {
                // Passes null as the first argument, so the service starts from whatever settings
                // the manager already holds.
                manager.startNetworkRTKService(null, object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() {
                        RtkNetworkServiceDiagnostics.clearError("start pieņemts · $expectedMountPoint")
                        if (continuation.isActive) {
                            continuation.resume(Result.success("Custom Network RTK start OK · $expectedMountPoint"))
                        }
                    }

                    override fun onFailure(error: IDJIError) {
                        val description = error.safeDescription()
                        // An already-running service is reported as success, but with its own
                        // message text.
                        if (RtkNetworkServiceSnapshot.isAlreadyStartedMessage(description)) {
                            RtkNetworkServiceDiagnostics.clearError("serviss jau darbojas · $expectedMountPoint")
                            if (continuation.isActive) {
                                continuation.resume(Result.success("Custom Network RTK serviss jau darbojas · $expectedMountPoint"))
                            }
                            return
                        }
                        RtkNetworkServiceDiagnostics.reportError(description)
                        if (continuation.isActive) {
                            continuation.resume(Result.failure(IllegalStateException("Custom Network RTK start failed: $description")))
                        }
                    }
                })
            } catch (throwable: Throwable) {
                RtkNetworkServiceDiagnostics.reportError(throwable.message ?: throwable.javaClass.simpleName)
                if (continuation.isActive) continuation.resume(Result.failure(throwable))
            }
        }
    }

    private fun String.isAlreadyStopped(): Boolean {
        val lower = trim().lowercase()
        // Because && binds tighter than ||, the check reads (already and stop) or not started or
        // not running. For example, "Service already stopped" matches because "stop" is found
        // inside "stopped", while a plain "stopped" does not match.
        return lower.contains("already") && lower.contains("stop") ||
            lower.contains("not started") ||
            lower.contains("not running")
    }

    private fun IDJIError.safeDescription(): String {
        return try {
            // Falls back to toString() when the description is null, blank or throws.
            description()?.trim()?.takeIf { it.isNotBlank() } ?: toString()
        } catch (_: Throwable) {
            toString()
        }
    }
}
