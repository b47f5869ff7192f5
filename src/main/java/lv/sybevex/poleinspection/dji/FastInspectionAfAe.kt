/*
 * Runs the autofocus and auto-exposure steps of a fast inspection at the same time in the caller's
 * scope and merges their results into one FastInspectionAfAeOutcome. Both jobs are started with
 * async before either is awaited, so they overlap. A failed AF gets one delayed retry, but only
 * when AF memory is not being reused. The retry clears the gateway's AF memory and sends a hover
 * command first. A failed AE gets one sequential fallback under a timeout, without running AF
 * again.
 */
package lv.sybevex.poleinspection.dji

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import lv.sybevex.poleinspection.model.FastInspectionTestTuning
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.InspectionFlightTuning

internal suspend fun CoroutineScope.runFastInspectionAfAeBody(
    reuseAfMemory: Boolean,
    inspectionStatePrefix: String,
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams
): DjiMsdkGateway.FastInspectionAfAeOutcome {
    // Both jobs are started before either is awaited, so they run in parallel. Awaiting inside
    // each async would make them run one after the other.
    val afDeferred = async {
        runFocusJob(
            reuseAfMemory = reuseAfMemory,
            inspectionStatePrefix = inspectionStatePrefix,
            gateway = gateway,
            cachedCameraSetup = cachedCameraSetup,
            tuning = tuning
        )
    }
    val aeDeferred = async {
        runExposureJob(
            gateway = gateway,
            cachedCameraSetup = cachedCameraSetup,
            inspectionStatePrefix = inspectionStatePrefix,
            tuning = tuning
        )
    }

    // Both results are collected before any decision, so a slow AE job also holds back the AF
    // retry.
    var afResult = afDeferred.await()
    val aeOk = aeDeferred.await()
    var afRetryAttempted = false

    // With reuseAfMemory true there is no retry, so the first failure is returned and
    // afRetryAttempted stays false.
    if (afResult.isFailure && !reuseAfMemory) {
        afResult = runSingleAfRetry(
            reuseAfMemory = reuseAfMemory,
            inspectionStatePrefix = inspectionStatePrefix,
            gateway = gateway,
            cachedCameraSetup = cachedCameraSetup,
            tuning = tuning,
            failure = afResult.exceptionOrNull()
        )
        afRetryAttempted = true
    }

    // An AF failure decides the outcome even when AE succeeded: triggered is false and the AF
    // exception is passed on.
    if (afResult.isFailure) {
        return DjiMsdkGateway.FastInspectionAfAeOutcome(
            triggered = false,
            afTriggered = false,
            afRetryAttempted = afRetryAttempted,
            failure = afResult.exceptionOrNull()
        )
    }

    // afTriggered is true only when a fresh AF ran. For example, reuseAfMemory = true gives
    // afTriggered = false even on success.
    if (aeOk) {
        return DjiMsdkGateway.FastInspectionAfAeOutcome(
            triggered = true,
            afTriggered = !reuseAfMemory,
            afRetryAttempted = afRetryAttempted,
            failure = null
        )
    }

    gateway.statusNow(
        "$inspectionStatePrefix WARNING: AE parallel neizdevās; izmantojam 1 secīgu AE fallback bez atkārtota AF"
    )
    // This is reached only when AF succeeded and the parallel AE did not, so triggered now follows
    // the fallback alone.
    val aeFallbackResult = runExposureFallback(
        inspectionStatePrefix = inspectionStatePrefix,
        gateway = gateway,
        cachedCameraSetup = cachedCameraSetup,
        tuning = tuning
    )
    return DjiMsdkGateway.FastInspectionAfAeOutcome(
        triggered = aeFallbackResult.isSuccess,
        afTriggered = !reuseAfMemory,
        afRetryAttempted = afRetryAttempted,
        failure = aeFallbackResult.exceptionOrNull()
    )
}

/**
 * Makes a single AE attempt limited to EXPOSURE_TIMEOUT_MS. A timeout (null) and a false result
 * both count as failure and give the same "AE fallback timeout" error.
 */
private suspend fun runExposureFallback(
    inspectionStatePrefix: String,
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams
): Result<Unit> {
    val aeFallbackOk = withTimeoutOrNull(FastInspectionTestTuning.EXPOSURE_TIMEOUT_MS) {
        runExposureCompleted(
            gateway = gateway,
            cachedCameraSetup = cachedCameraSetup,
            inspectionStatePrefix = inspectionStatePrefix,
            tuning = tuning
        )
    } == true

    return if (aeFallbackOk) {
        Result.success(Unit)
    } else {
        Result.failure(IllegalStateException("$inspectionStatePrefix: AE fallback timeout"))
    }
}

private suspend fun runSingleAfRetry(
    reuseAfMemory: Boolean,
    inspectionStatePrefix: String,
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams,
    failure: Throwable?
): Result<Unit> {
    // If memory is reused, nothing is retried. The original failure is returned, or a new
    // exception is made when it is null.
    if (reuseAfMemory) {
        return Result.failure(failure ?: IllegalStateException("$inspectionStatePrefix: AF first attempt failed"))
    }

    // The stored AF memory is cleared so the second attempt cannot reuse state from the failed
    // one. Hover and status are sent before waiting the retry delay.
    gateway.inspectionAfMemory = null
    gateway.sendHoverCommand()
    gateway.statusNow(
        "$inspectionStatePrefix: AF TRY 1 FAILED | ${failure?.message ?: "unknown"}; RETRY pēc 500ms"
    )
    delay(InspectionFlightTuning.INSPECTION_AF_RETRY_DELAY_MS)
    gateway.statusNow(
        "$inspectionStatePrefix: AF RETRY START | source=${gateway.currentCameraSource}, zoom=${String.format("%.2f", gateway.currentCameraZoomRatio)}x"
    )

    // A timeout gives null, which is turned into a failure labelled "AF TRY 2 timeout". This way
    // the caller always gets a Result back.
    val retryResult = withTimeoutOrNull(FastInspectionTestTuning.AF_TIMEOUT_MS) {
        runRetryResult(
            gateway = gateway,
            cachedCameraSetup = cachedCameraSetup,
            tuning = tuning,
            inspectionStatePrefix = inspectionStatePrefix
        )
    } ?: Result.failure(IllegalStateException("$inspectionStatePrefix: AF TRY 2 timeout"))

    if (retryResult.isSuccess) {
        gateway.statusNow("$inspectionStatePrefix: AF TRY 2 OK")
    } else {
        gateway.statusNow("$inspectionStatePrefix: AF TRY 2 FAILED | ${retryResult.exceptionOrNull()?.message}")
    }
    return retryResult
}
