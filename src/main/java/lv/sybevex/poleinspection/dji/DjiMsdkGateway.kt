/*
 * Drives a DJI aircraft through MSDK v5 keys and managers: reading state, taking and releasing
 * virtual-stick control, flying closed-loop legs, steering gimbal and camera, and running a
 * point-by-point photo inspection. Motions run through runMotion, which keeps one motionJob in the
 * gateway's own scope and stops the hoverJob that otherwise keeps resending zero commands between
 * motions. navigateTo, the timed tests and AI pulses send each step through commandVelocity, which
 * checks SafetyEnvelope, waits for an operator answer on a hold and logs diagnostics before
 * sendStick; yaw turns and the raw test call sendStick directly. Operator answers (safety
 * decision, RTK loss and recovery, point jumps) arrive through setters into volatile fields that
 * the suspended loops poll. A separate RTK monitor job samples RTK health on a fixed interval,
 * publishes snapshots and escalates recovery, and the inspection loop reads its latest snapshot to
 * choose arrival tolerance and to detect RTK loss.
 */
package lv.sybevex.poleinspection.dji

import android.content.Context
import android.util.Log
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIActionKeyInfo
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.camera.CameraExposureMode
import dji.sdk.keyvalue.value.camera.CameraFocusMode
import dji.sdk.keyvalue.value.camera.CameraFocusState
import dji.sdk.keyvalue.value.camera.CameraMode
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.CameraLensType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.DoublePoint2D
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.flightcontroller.FlightCoordinateSystem
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.sdk.keyvalue.value.flightcontroller.RollPitchControlMode
import dji.sdk.keyvalue.value.flightcontroller.VerticalControlMode
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam
import dji.sdk.keyvalue.value.flightcontroller.YawControlMode
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import java.io.File
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import lv.sybevex.poleinspection.diagnostics.FlightDynamicsDiagnostics
import lv.sybevex.poleinspection.mission.InspectionShotResolver
import lv.sybevex.poleinspection.mission.WpmlKmzBuilder
import lv.sybevex.poleinspection.model.ApproximatePoleFlightTuning
import lv.sybevex.poleinspection.model.DroneState
import lv.sybevex.poleinspection.model.FastInspectionTestTuning
import lv.sybevex.poleinspection.model.FlightSafetyContext
import lv.sybevex.poleinspection.model.FlightSafetyEvent
import lv.sybevex.poleinspection.model.FlightSafetyOperatorDecision
import lv.sybevex.poleinspection.model.GeoPoint
import lv.sybevex.poleinspection.model.InspectionCameraType
import lv.sybevex.poleinspection.model.InspectionFlightParams
import lv.sybevex.poleinspection.model.InspectionFlightTuning
import lv.sybevex.poleinspection.model.InspectionPositionMode
import lv.sybevex.poleinspection.model.InspectionProgressSnapshot
import lv.sybevex.poleinspection.model.InspectionRuntimeEvent
import lv.sybevex.poleinspection.model.InspectionRuntimeEventType
import lv.sybevex.poleinspection.model.InspectionRuntimeState
import lv.sybevex.poleinspection.model.NoRtkAutoTuning
import lv.sybevex.poleinspection.model.PerceptionSafetySnapshot
import lv.sybevex.poleinspection.model.PerceptionSafetyTuning
import lv.sybevex.poleinspection.model.PhotoWaypoint
import lv.sybevex.poleinspection.model.Pole
import lv.sybevex.poleinspection.model.PoleGroundMeasurement
import lv.sybevex.poleinspection.model.PoleLengthMeasurementSource
import lv.sybevex.poleinspection.model.RtkFlightTuning
import lv.sybevex.poleinspection.model.RtkHealthSnapshot
import lv.sybevex.poleinspection.model.RtkStatus
import lv.sybevex.poleinspection.safety.PerceptionSafetyMonitor
import lv.sybevex.poleinspection.safety.SafetyEnvelope
import lv.sybevex.poleinspection.util.GeoUtils
import lv.sybevex.poleinspection.dji.prepareAiNadirCamera as prepareAiNadirCameraExt

/**
 * The aircraft on DJI MSDK v5. All autonomous motion is velocity virtual-stick commands in the
 * GROUND frame (DJI: pitch = east, roll = north), each passed through SafetyEnvelope.
 */
class DjiMsdkGateway(context: Context) : DjiDroneGateway {

    /**
     * Camera configuration returned by prepareInspectionCamera. Source and lens follow from
     * cameraType, zoomRatio is either the ratio read from the lens or the target just set, and the
     * focal length is passed through unchanged. Later AF, AE and photo steps address their keys by
     * lensType from here.
     */
    data class InspectionCameraSetup(
        val cameraType: InspectionCameraType,
        val source: CameraVideoStreamSourceType,
        val lensType: CameraLensType,
        val zoomRatio: Double,
        val opticalFocalLengthMm: Double,
    )

    /**
     * Result of one AF/AE attempt before a photo. On the sequential path in shootInspectionPoint,
     * triggered is true only when AF succeeded and exposure completed, afTriggered is true when AF
     * memory was not reused, afRetryAttempted is false and failure carries the AF exception.
     * shootInspectionPoint fails the point when triggered is false.
     */
    data class FastInspectionAfAeOutcome(
        val triggered: Boolean,
        val afTriggered: Boolean,
        val afRetryAttempted: Boolean,
        val failure: Throwable?,
    )

    data class NoRtkAutoStatus(val enabled: Boolean)

    data class FastInspectionTestStatus(val enabled: Boolean, val profileName: String)

    /**
     * Application context, so the gateway holds no Activity; also the owner of the cache folder
     * where the waypoint KMZ is written.
     */
    internal val appContext = context.applicationContext
    /**
     * Network RTK profiles kept per aircraft serial number: loaded on connect, written by
     * saveAndStartRtkProfile and removed by deleteRtkProfile.
     */
    private val rtkProfileStore = RtkProfileStore(appContext)
    /**
     * With a SupervisorJob a failing child (a motion, the hover hold or the RTK monitor) does not
     * cancel the others or the scope. Everything runs on Dispatchers.Default, so loops and the
     * callbacks they invoke run on background threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Getters, so each use looks the singleton up again rather than keeping one captured at
     * construction.
     */
    private val keyManager get() = KeyManager.getInstance()
    private val stickManager get() = VirtualStickManager.getInstance()
    private val shotResolver = InspectionShotResolver()
    /**
     * The monitor calls back on each perception update; onPerceptionUpdate decides what reaches
     * the UI.
     */
    private val perceptionMonitor = PerceptionSafetyMonitor { onPerceptionUpdate() }
    /**
     * Identity object that owns the RC dial listener; cancelListen with the same object removes
     * that listener.
     */
    private val zoomWheelHolder = Any()
    /**
     * Records only while a session started through startFlightDynamicsDiagnostics is open;
     * commandVelocity calls record on every sent command regardless.
     */
    private val flightDynamicsDiagnostics = FlightDynamicsDiagnostics(appContext)

    /**
     * Replaced as a whole by setInspectionFlightParams. inspectPoint and shootInspectionPoint copy
     * it into a local tuning at their start, so one point works from one set of values even if the
     * operator changes it mid-flight.
     */
    @Volatile private var params = InspectionFlightParams()
    @Volatile private var safeHome: GeoPoint? = null
    /**
     * Loop of zero commands between motions; cancelled by runMotion, disableAppControl,
     * startAutoLanding and onProductDisconnected.
     */
    @Volatile private var hoverJob: Job? = null
    /**
     * The job of the current runMotion; pause, abort, landing and a new motion cancel it.
     */
    @Volatile private var motionJob: Job? = null
    /**
     * RTK sampling loop. Whether it is active also decides whether rtkLost can report a loss.
     */
    @Volatile private var rtkMonitorJob: Job? = null
    /**
     * Listener fields are volatile because the UI sets them while background loops read them; a
     * null listener means the event is dropped.
     */
    @Volatile private var statusCallback: ((String) -> Unit)? = null
    @Volatile private var perceptionCallback: ((PerceptionSafetySnapshot) -> Unit)? = null
    @Volatile private var flightSafetyCallback: ((FlightSafetyEvent) -> Unit)? = null
    @Volatile private var runtimeEventCallback: ((InspectionRuntimeEvent) -> Unit)? = null
    @Volatile private var rtkHealthCallback: ((RtkHealthSnapshot?) -> Unit)? = null
    @Volatile private var photoCaptureCallback: ((InspectionPhotoCaptureEvent) -> Unit)? = null
    @Volatile private var missionTargetCallback: ((InspectionMissionTargetEvent?) -> Unit)? = null
    /**
     * Time the last perception snapshot went to the UI, used for throttling in onPerceptionUpdate.
     */
    @Volatile private var lastPerceptionCallbackMs = 0L
    /**
     * Set by the app; the last RTK recovery step restarts Network RTK only when this is true.
     */
    @Volatile private var internetValidated = false
    /**
     * Non-empty while DJI or the operator holds the aircraft; only a successful enableAppControl
     * clears it.
     */
    @Volatile private var manualOperatorReason = ""

    // Operator answers polled by the waiting loops.
    @Volatile private var flightSafetyDecision = FlightSafetyOperatorDecision.NONE
    /**
     * Until this time commandVelocity passes operatorOverrideActive = true to SafetyEnvelope; set
     * when the operator answers a hold with CONTINUE_TO_TARGET.
     */
    @Volatile private var operatorOverrideUntilMs = 0L
    /**
     * Operator answers for handleRtkLoss; null means not yet answered, and both are reset to null
     * each time a loss is handled.
     */
    @Volatile private var rtkLossDecision: Boolean? = null
    @Volatile private var rtkRecoveryDecision: Boolean? = null
    /**
     * Point index requested by the operator. inspectPoint's stopWhen watches it to end the current
     * leg, and runInspectionLoop takes it and clears it once the point returns.
     */
    @Volatile private var pointJump: Int? = null
    /**
     * Consecutive commandVelocity steps that asked for motion while the aircraft hardly moved; any
     * other step and every hold reset it.
     */
    @Volatile private var stallSamples = 0
    /**
     * Reason of the latest SafetyEnvelope hold; AI pulses report it when they stop.
     */
    @Volatile private var lastHoldReason = ""

    // Inspection loop state behind inspectionProgressSnapshot.
    @Volatile private var inspectionState = InspectionRuntimeState.IDLE
    /**
     * Route of the running or last inspection; progress snapshots and runtime events index into
     * it.
     */
    @Volatile private var inspectionRoute: List<PhotoWaypoint> = emptyList()
    /**
     * True only while uploadAndStartInspection is running; next and previous point requests fail
     * otherwise.
     */
    @Volatile private var inspectionLoopActive = false
    /**
     * Position in inspectionRoute; once it leaves the route's indices the loop ends.
     */
    @Volatile private var inspectionIndex = 0
    /**
     * Both flags are cleared when a point starts. The automatic flag is set after a successful
     * inspection photo, the manual one by markCurrentInspectionPointManualPhotoCaptured.
     */
    @Volatile private var pointPhotoCaptured = false
    @Volatile private var pointManualPhotoCaptured = false
    /**
     * Time of the last photo command, used by shootPhoto to space commands apart.
     */
    @Volatile private var lastPhotoCommandMs = 0L

    // RTK monitor state.
    @Volatile private var latestRtkHealth: RtkHealthSnapshot? = null
    /**
     * Last time RTK location could be read. Zero means never, which keeps fresh false and
     * dataAgeMs null.
     */
    @Volatile private var lastRtkDataMs = 0L
    /**
     * Status of the previous sample; stableRtkSamples counts how many samples in a row had the
     * same status.
     */
    @Volatile private var lastRtkStatus: RtkStatus? = null
    @Volatile private var stableRtkSamples = 0
    /**
     * Start of the current unhealthy stretch, zero while healthy; escalation thresholds are
     * measured from this time.
     */
    @Volatile private var rtkUnhealthySinceMs = 0L
    /**
     * Next recovery action: 0, 1 or 2, advanced one step per sample at most.
     */
    @Volatile private var rtkRecoveryStep = 0
    /**
     * Time the last full recovery cycle ended; no step runs within RECOVERY_CYCLE_COOLDOWN_MS of
     * it.
     */
    @Volatile private var lastRtkRecoveryCycleMs = 0L

    /**
     * Switches inspectionSpeed caps and the yaw gain and rate limit in yawRateTowards to
     * FastInspectionTestTuning values.
     */
    @Volatile private var fastInspectionTestEnabled = false
    /**
     * Latest result of measurePoleGroundAtCurrentHover, fallback results included.
     */
    @Volatile private var lastGroundMeasurement: PoleGroundMeasurement? = null

    /**
     * Cleared on connect and on disconnect.
     */
    var activeAircraftSerialNumber: String? = null
    /**
     * Lens, zoom, focus distance, position and time of the last inspection AF, which the next
     * point may reuse. It is cleared on connect and disconnect, so the first point after a new
     * connection always focuses afresh.
     */
    internal var inspectionAfMemory: InspectionAfMemory? = null

    /**
     * Fixed at construction from NoRtkAutoTuning.DEFAULT_ENABLED; when enabled, rtkLost never
     * reports a loss.
     */
    val noRtkAutoStatus = NoRtkAutoStatus(NoRtkAutoTuning.DEFAULT_ENABLED)

    /**
     * Built on each read, so it reflects the latest toggle.
     */
    val fastInspectionTestStatus: FastInspectionTestStatus
        get() = FastInspectionTestStatus(fastInspectionTestEnabled, FastInspectionTestTuning.PROFILE_NAME)

    /**
     * Reads the current altitude on every access.
     */
    override val perceptionSafetySnapshot: PerceptionSafetySnapshot?
        get() = perceptionMonitor.snapshot(readLocation()?.altitude)

    override val rtkHealthSnapshot: RtkHealthSnapshot?
        get() = latestRtkHealth

    override val lastPoleGroundMeasurement: PoleGroundMeasurement?
        get() = lastGroundMeasurement

    /**
     * Built from separate volatile reads, so its fields can come from slightly different moments;
     * currentWaypointName is null when the index lies past the route.
     */
    override val inspectionProgressSnapshot: InspectionProgressSnapshot
        get() = InspectionProgressSnapshot(
            state = inspectionState,
            routeLoaded = inspectionRoute.isNotEmpty(),
            loopActive = inspectionLoopActive,
            currentWaypointIndex = inspectionIndex,
            totalWaypoints = inspectionRoute.size,
            currentWaypointName = inspectionRoute.getOrNull(inspectionIndex)?.name,
            currentPointPhotoCaptured = pointPhotoCaptured,
            currentPointManualPhotoCaptured = pointManualPhotoCaptured,
            positionMode = latestRtkHealth?.positionMode,
        )

    override val manualOperatorFlightControlBlockReason: String
        get() = manualOperatorReason

    /**
     * "UNKNOWN" when the source key cannot be read.
     */
    val currentCameraSource: String
        get() = readKey(CameraKey.KeyCameraVideoStreamSource)?.name ?: "UNKNOWN"

    /**
     * Read without a lens and defaulting to 1.0; the dial handler adds its steps to this value.
     */
    val currentCameraZoomRatio: Double
        get() = readKey(CameraKey.KeyCameraZoomRatios) ?: 1.0

    // ---- callbacks -------------------------------------------------------------------------

    /** Gateway status lines (Latvian) for the operator log. */
    fun setStatusCallback(callback: ((String) -> Unit)?) { statusCallback = callback }

    /** One event per photo the inspection loop takes; MainActivity logs it with PhotoLogWriter. */
    fun setInspectionPhotoCaptureCallback(callback: ((InspectionPhotoCaptureEvent) -> Unit)?) {
        photoCaptureCallback = callback
    }

    /** The inspection point being approached and its distance; null when the loop ends. */
    fun setInspectionMissionTargetCallback(callback: ((InspectionMissionTargetEvent?) -> Unit)?) {
        missionTargetCallback = callback
    }

    override fun setPerceptionSafetyCallback(callback: ((PerceptionSafetySnapshot) -> Unit)?) {
        perceptionCallback = callback
    }

    override fun setFlightSafetyEventCallback(callback: ((FlightSafetyEvent) -> Unit)?) {
        flightSafetyCallback = callback
    }

    override fun setInspectionRuntimeEventCallback(callback: ((InspectionRuntimeEvent) -> Unit)?) {
        runtimeEventCallback = callback
    }

    override fun setInspectionFlightParams(params: InspectionFlightParams) {
        this.params = params
    }

    override fun setRtkHealthCallback(callback: ((RtkHealthSnapshot?) -> Unit)?) {
        rtkHealthCallback = callback
    }

    /**
     * Cleared again when the next point starts.
     */
    override fun markCurrentInspectionPointManualPhotoCaptured() {
        pointManualPhotoCaptured = true
    }

    /**
     * Logs under TAG, then forwards to the status listener on the calling thread.
     */
    fun statusNow(message: String) {
        Log.i(TAG, message)
        statusCallback?.invoke(message)
    }

    private fun onPerceptionUpdate() {
        // Without a listener no snapshot is built at all.
        val callback = perceptionCallback ?: return
        val now = System.currentTimeMillis()
        // An update within UI_CALLBACK_MIN_INTERVAL_MS of the last delivered one is dropped, not
        // queued, so the UI gets at most one snapshot per interval and may miss the newest.
        if (now - lastPerceptionCallbackMs < PerceptionSafetyTuning.UI_CALLBACK_MIN_INTERVAL_MS) return
        lastPerceptionCallbackMs = now
        callback(perceptionMonitor.snapshot(readLocation()?.altitude))
    }

    // ---- DJI key helpers -------------------------------------------------------------------

    private fun <T> readKey(info: DJIKeyInfo<T>): T? =
        runCatching { keyManager.getValue(KeyTools.createKey(info)) }.getOrNull()

    /**
     * Null when the key cannot be read; most motions fail early with a position error in that
     * case.
     */
    private fun readLocation() = readKey(FlightControllerKey.KeyAircraftLocation3D)

    /**
     * Suspends until the DJI completion callback resumes it through SetDjiValueCallback, which
     * turns the reply into a Result.
     */
    private suspend fun <T> setKey(key: DJIKey<T>, value: T, label: String): Result<Unit> =
        suspendCancellableCoroutine { cont -> keyManager.setValue(key, value, SetDjiValueCallback(cont, label)) }

    /**
     * Camera keys for the LEFT_OR_MAIN position with an explicit lens, because zoom, focus, AE and
     * exposure are set per lens.
     */
    private fun <T> cameraKey(info: DJIKeyInfo<T>, lens: CameraLensType): DJIKey<T> =
        KeyTools.createCameraKey(info, ComponentIndexType.LEFT_OR_MAIN, lens)

    /**
     * Action with no payload that suspends until DJI answers; takeoff, photo and record commands
     * all go through here.
     */
    private suspend fun performEmptyAction(info: DJIActionKeyInfo<EmptyMsg, EmptyMsg>, label: String): Result<Unit> =
        suspendCancellableCoroutine { cont ->
            keyManager.performAction(KeyTools.createKey(info), AiVideoCameraCallback(cont, label))
        }

    /**
     * Only ZOOM_CAMERA maps to the zoom lens; null and every other source use the wide lens.
     */
    private fun lensFor(source: CameraVideoStreamSourceType?): CameraLensType =
        if (source == CameraVideoStreamSourceType.ZOOM_CAMERA) CameraLensType.CAMERA_LENS_ZOOM else CameraLensType.CAMERA_LENS_WIDE

    // ---- connection and state --------------------------------------------------------------

    override suspend fun connectAndRegister(): Result<Unit> {
        // Set by the registration callback when a line contains either failure word, which also
        // ends the wait below early.
        var registrationFailure: String? = null
        DjiSdkInitializer.register { line ->
            if ("neizdevās" in line || "kļūda" in line) registrationFailure = line
            statusNow(line)
        }
        // The SDK answers registerApp through its callback; give it a few seconds.
        withTimeoutOrNull(5_000) {
            // Polls every 100 ms; the wait ends on registration, on a reported failure or at the
            // timeout, whichever comes first.
            while (!DjiSdkInitializer.isRegistered() && registrationFailure == null) delay(100)
        }
        // Product connection is read even when registration failed, so the status line and the
        // error text always state it.
        val connected = readKey(ProductKey.KeyConnection) == true
        val productText = if (connected) "produkts pieslēgts" else "produkts nav pieslēgts"
        statusNow("DJI: $productText")
        // Basic state and RTK info are read only for a connected product.
        if (connected) {
            DjiStateReader.readBasicState(::statusNow)
            DjiRtkReader.readRtkInfo(::statusNow)
        }
        // Three outcomes: registered and connected succeeds; registered without a product fails
        // with the product text; otherwise the failure includes the registration line or a
        // no-answer text.
        return when {
            DjiSdkInitializer.isRegistered() && connected -> Result.success(Unit)
            DjiSdkInitializer.isRegistered() -> Result.failure(IllegalStateException("DJI reģistrēts, bet $productText"))
            else -> Result.failure(
                IllegalStateException("DJI reģistrācija nav izdevusies (${registrationFailure ?: "nav atbildes"}); $productText")
            )
        }
    }

    override suspend fun getDroneState(): Result<DroneState> {
        // Only position is required; without velocity the speeds are 0 and without heading the yaw
        // is 0°.
        val location = readLocation()
            ?: return Result.failure(IllegalStateException("Drona pozīcija nav pieejama"))
        // speedMs is horizontal only, from the north and east parts: x 3 and y 4 give 5 m/s.
        val velocity = readKey(FlightControllerKey.KeyAircraftVelocity)
        // horizontalAccuracyM is the hypot of the two standard deviations, null when either is
        // missing.
        val rtk = readKey(RtkMobileStationKey.KeyRTKLocation)
        return Result.success(
            DroneState(
                position = GeoPoint(location.latitude, location.longitude, location.altitude),
                yawDeg = readKey(FlightControllerKey.KeyCompassHeading) ?: 0.0,
                speedMs = velocity?.let { hypot(it.x, it.y) } ?: 0.0,
                rtkStatus = rtk?.positioningSolution.toRtkStatus(),
                horizontalAccuracyM = rtk?.let { rtkAccuracy(it.stdLatitude, it.stdLongitude) },
                gimbalPitchDeg = DjiRngReader.readGimbalPitchDeg(),
                // DJI velocity is north-east-down.
                verticalSpeedMs = velocity?.z?.let { -it } ?: 0.0,
            )
        )
    }

    /**
     * Succeeds even when no value can be read; null then means no reading.
     */
    override suspend fun getBatteryPercent(): Result<Int?> =
        Result.success(readKey(BatteryKey.KeyChargeRemainingInPercent))

    suspend fun resolveCurrentAircraftSerialNumber(): Result<String> =
        suspendCancellableCoroutine { cont ->
            keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeySerialNumber), SerialNumberCallback(cont, this))
        }

    /**
     * The new product starts without serial or AF memory, so nothing from an earlier aircraft is
     * reused.
     */
    fun onProductConnected() {
        activeAircraftSerialNumber = null
        inspectionAfMemory = null
        // Runs in the gateway scope so the caller is not held up; a missing serial or no stored
        // profile ends it quietly.
        scope.launch {
            // A stored Network RTK profile for this aircraft is applied as soon as it connects.
            val serial = resolveCurrentAircraftSerialNumber().getOrNull() ?: return@launch
            val profile = rtkProfileStore.load(serial) ?: return@launch
            // The profile is applied and Network RTK restarted; either outcome is reported as a
            // status line.
            DjiNetworkRtkRecovery.applyProfileAndRestart(profile)
                .onSuccess { statusNow("RTK profils uzlikts: $it") }
                .onFailure { statusNow("RTK profila kļūda: ${it.message}") }
        }
    }

    /**
     * Stops the dial listener and the hover hold; motionJob and the RTK monitor are left as they
     * are.
     */
    fun onProductDisconnected() {
        activeAircraftSerialNumber = null
        inspectionAfMemory = null
        stopManualZoomWheelControl()
        hoverJob?.cancel()
    }

    /**
     * Read by escalateRtkRecovery before restarting Network RTK.
     */
    fun setInternetValidated(validated: Boolean) {
        internetValidated = validated
    }

    // ---- safe home -------------------------------------------------------------------------

    override suspend fun setSafeHomeFromCurrentPosition(): Result<Unit> {
        val location = readLocation() ?: return Result.failure(IllegalStateException("Drona pozīcija nav pieejama"))
        // Stores the position as read, altitude included.
        safeHome = GeoPoint(location.latitude, location.longitude, location.altitude)
        return Result.success(Unit)
    }

    /**
     * Coordinates with seven decimals and altitude with one; a fixed text when no safe home is
     * set.
     */
    override suspend fun getSafeHomeText(): String =
        safeHome?.let { "safe home: %.7f, %.7f, alt=%.1f".format(it.lat, it.lon, it.altM) } ?: "safe home: nav"

    override suspend fun returnToSafeHome(): Result<Unit> {
        // Without a stored safe home nothing moves.
        val home = safeHome ?: return Result.failure(IllegalStateException("safe home nav iestatīts"))
        // flyLevelTo keeps the current altitude, so the stored safe-home altitude is not flown to;
        // hover hold starts only after arrival.
        return runMotion { flyLevelTo(home, "SAFE HOME").onSuccess { startHoverHold() } }
    }

    // ---- app control and hover ---------------------------------------------------------------

    override suspend fun enableAppControl(): Result<Unit> {
        // The reply to enableVirtualStick comes back through the callback as a Result.
        val result = suspendCancellableCoroutine { cont ->
            stickManager.enableVirtualStick(SetDjiValueCallback(cont, "Virtual stick ON"))
        }
        if (result.isSuccess) {
            // Advanced mode is turned on after every successful enable, before any advanced stick
            // command from sendStick.
            stickManager.setVirtualStickAdvancedModeEnabled(true)
            // Clearing the reason marks the app as in control again.
            manualOperatorReason = ""
        }
        return result
    }

    override suspend fun disableAppControl(): Result<Unit> {
        // Both loops stop first, so no further stick commands follow the release.
        hoverJob?.cancel()
        motionJob?.cancel()
        return suspendCancellableCoroutine { cont ->
            stickManager.disableVirtualStick(SetDjiValueCallback(cont, "Virtual stick OFF"))
        }
    }

    override suspend fun startHoverHold(): Result<Unit> {
        // Hover hold takes app control itself, so it can follow a manual phase directly.
        enableAppControl().onFailure { return Result.failure(it) }
        // Cancels any earlier hold so only one hold loop sends commands.
        hoverJob?.cancel()
        // DJI brakes when commands stop; the hold keeps a fresh zero command under the 500 ms watchdog.
        hoverJob = scope.launch {
            while (isActive) {
                sendStick(0.0, 0.0, 0.0, 0.0)
                delay(InspectionFlightTuning.INSPECTION_CONTROL_LOOP_INTERVAL_MS)
            }
        }
        return Result.success(Unit)
    }

    override suspend fun stopHoverHold(): Result<Unit> {
        hoverJob?.cancel()
        hoverJob = null
        return Result.success(Unit)
    }

    override suspend fun sendHoverCommand(): Result<Unit> {
        sendStick(0.0, 0.0, 0.0, 0.0)
        return Result.success(Unit)
    }

    override suspend fun pauseMission(): Result<Unit> {
        motionJob?.cancel()
        // PAUSE hands the sticks back to the RC, so hover hold is not restarted here.
        sendHoverCommand()
        // Ready for precise manual work: nadir WIDE view with the RC dial as zoom.
        rotateGimbalPitch(-90.0).onFailure { statusNow("PAUZE: gimbal -90° neizdevās: ${it.message}") }
        prepareToPointManualView().onFailure { statusNow("PAUZE: WIDE skats neizdevās: ${it.message}") }
        startManualZoomWheelControl()
        // Always reports success; gimbal and view failures only produce status lines.
        return Result.success(Unit)
    }

    override suspend fun abortAutonomousMotionToHover(): Result<Unit> {
        // Cancels the motion and sends one zero command; unlike holdAiHover, no hover loop is
        // started.
        motionJob?.cancel()
        return sendHoverCommand()
    }

    /**
     * The DJI parameter order is pitch, roll, yaw rate, vertical; in the normal case east goes
     * first and north second.
     */
    private fun sendStick(northMs: Double, eastMs: Double, upMs: Double, yawRateDegS: Double, raw: Boolean = false) {
        // GROUND frame: pitch is east and roll is north (the raw test sends the axes unmapped).
        stickManager.sendVirtualStickAdvancedParam(
            VirtualStickFlightControlParam(
                if (raw) northMs else eastMs,
                if (raw) eastMs else northMs,
                yawRateDegS,
                upMs,
                VerticalControlMode.VELOCITY,
                RollPitchControlMode.VELOCITY,
                YawControlMode.ANGULAR_VELOCITY,
                FlightCoordinateSystem.GROUND,
            )
        )
    }

    // ---- motion ----------------------------------------------------------------------------

    /**
     * Runs one autonomous motion as the gateway's own job, so pause and abort can cancel it; the
     * caller still suspends until it ends.
     */
    private suspend fun <T> runMotion(block: suspend CoroutineScope.() -> Result<T>): Result<T> {
        // A new motion replaces any running one and stops hover hold, so the previous loop stops
        // sending commands.
        motionJob?.cancel()
        hoverJob?.cancel()
        // Perception is started for every motion and is not stopped when the motion ends.
        perceptionMonitor.start()
        // The block runs in the gateway scope, not the caller's, so pause and abort can cancel it
        // through motionJob while the caller waits on await.
        val job = scope.async { block() }
        motionJob = job
        return try {
            job.await()
        } catch (e: CancellationException) {
            // If the caller itself was cancelled the exception propagates; otherwise the motion
            // was cancelled from outside, so one zero command is sent and a plain failure is
            // returned.
            if (!coroutineContext.isActive) throw e
            sendStick(0.0, 0.0, 0.0, 0.0)
            Result.failure(IllegalStateException("Kustība pārtraukta"))
        } catch (e: Exception) {
            // Other exceptions, such as FlightSafetyManualControlException thrown from navigateTo,
            // become failures here.
            Result.failure(e)
        }
    }

    private suspend fun timedVelocity(
        northMs: Double,
        eastMs: Double,
        upMs: Double,
        seconds: Double,
        label: String,
        raw: Boolean = false,
    ): Result<Unit> = runMotion {
        // Takes app control inside the motion so the test can start from RC control.
        enableAppControl().onFailure { return@runMotion Result.failure(it) }
        // Time spent in a safety hold does not count towards the commanded seconds.
        var remainingNs = (seconds * 1e9).toLong()
        var lastNs = System.nanoTime()
        while (remainingNs > 0) {
            val outcome = if (raw) {
                sendStick(northMs, eastMs, upMs, 0.0, raw = true)
                FlightSafetyCommandOutcome.SENT
            } else {
                // The remaining distance passed on is speed times seconds, e.g. 0.5 m/s for 4 s
                // gives 2 m; it feeds stall detection and the diagnostics row.
                commandVelocity(northMs, eastMs, upMs, 0.0, FlightSafetyContext.APPROACH_POLE, label, hypot(northMs, eastMs) * seconds)
            }
            // ABORTED ends the test as a failure with the zero command already sent by the hold.
            if (outcome == FlightSafetyCommandOutcome.ABORTED) return@runMotion Result.failure(IllegalStateException("$label pārtraukts"))
            if (outcome == FlightSafetyCommandOutcome.MANUAL_CONTROL) {
                return@runMotion Result.failure(FlightSafetyManualControlException("$label: operators pārņēma vadību"))
            }
            val now = System.nanoTime()
            // Only SENT steps count; after a hold that continues, the outcome is
            // CONTINUE_AFTER_HOLD and the time spent waiting is skipped.
            if (outcome == FlightSafetyCommandOutcome.SENT) remainingNs -= now - lastNs
            lastNs = now
            // The last sleep is cut to what remains plus 1 ms when that is shorter than the loop
            // interval: 30 ms left waits 31 ms, which takes remainingNs to zero or below.
            delay(min(InspectionFlightTuning.INSPECTION_CONTROL_LOOP_INTERVAL_MS, remainingNs / 1_000_000 + 1))
        }
        sendStick(0.0, 0.0, 0.0, 0.0)
        Result.success(Unit)
    }

    override suspend fun sendGroundVelocityForSeconds(
        northVelocityMs: Double,
        eastVelocityMs: Double,
        seconds: Double,
    ): Result<Unit> = timedVelocity(northVelocityMs, eastVelocityMs, 0.0, seconds, "GROUND TEST")

    /**
     * Pitch is passed as north and roll as east; with raw = true sendStick passes them unmapped
     * and no SafetyEnvelope check runs.
     */
    override suspend fun sendRawGroundControlForSeconds(
        pitchCommandMs: Double,
        rollCommandMs: Double,
        seconds: Double,
    ): Result<Unit> = timedVelocity(pitchCommandMs, rollCommandMs, 0.0, seconds, "RAW TEST", raw = true)

    override suspend fun sendVerticalVelocityForSeconds(
        verticalVelocityMs: Double,
        seconds: Double,
    ): Result<Unit> = timedVelocity(0.0, 0.0, verticalVelocityMs, seconds, "VERTICAL TEST")

    override suspend fun startAutoTakeoffToHover2m(): Result<Unit> {
        // Takeoff failure returns before any wait.
        performEmptyAction(FlightControllerKey.KeyStartTakeoff, "Takeoff").onFailure { return Result.failure(it) }
        // DJI's own takeoff ends in a low hover; the app then climbs to 2 m and holds.
        val airborne = withTimeoutOrNull(20_000) {
            // Waits until DJI reports flying and the flight mode has left AUTO_TAKE_OFF, checking
            // every 100 ms.
            while (readKey(FlightControllerKey.KeyIsFlying) != true ||
                readKey(FlightControllerKey.KeyFlightMode) == FlightMode.AUTO_TAKE_OFF
            ) delay(100)
            true
        }
        if (airborne == null) return Result.failure(IllegalStateException("Takeoff nepabeidzās 20 s laikā"))
        // climbTo TAKEOFF_HOVER_ALTITUDE_M from the current spot; hover hold starts only when the
        // climb succeeded.
        return runMotion {
            enableAppControl().onFailure { return@runMotion Result.failure(it) }
            climbTo(TAKEOFF_HOVER_ALTITUDE_M, "TAKEOFF")
        }.onSuccess { startHoverHold() }
    }

    override suspend fun startAutoLanding(): Result<Unit> {
        // Both loops stop before the landing action so no stick commands are sent during it.
        motionJob?.cancel()
        hoverJob?.cancel()
        return suspendCancellableCoroutine { cont ->
            keyManager.performAction(
                KeyTools.createKey(FlightControllerKey.KeyStartAutoLanding),
                StartAutoLandingCallback(cont),
            )
        }
    }

    override suspend fun flyToApproximatePole(pole: Pole, transitAltitudeOverrideM: Double?): Result<Unit> {
        // An explicit altitude wins over params.safeTransitAltitudeM.
        val transitAltitudeM = transitAltitudeOverrideM ?: params.safeTransitAltitudeM
        // Filled by flyToPreparationJob with the gimbal result first and the camera result second;
        // read only after the motion.
        val preparation = Ref.ObjectRef<Pair<Result<Unit>, Result<Unit>>>()
        val result = runMotion {
            enableAppControl().onFailure { return@runMotion Result.failure(it) }
            coroutineScope {
                // Preparation runs alongside the climb and the leg in the same scope.
                val prepJob = launch { flyToPreparationJob(preparation) }
                // Climb at the current spot first; the horizontal leg only runs after a successful
                // climb.
                val flight = climbTo(transitAltitudeM, pole.id).mapCatching {
                    val location = readLocation() ?: error("Drona pozīcija nav pieejama")
                    // Both points carry the transit altitude, so they differ only horizontally.
                    val here = GeoPoint(location.latitude, location.longitude, transitAltitudeM)
                    val target = pole.approx.copy(altM = transitAltitudeM)
                    // Turn to the pole before the horizontal leg.
                    if (GeoUtils.distanceMeters(here, target) > ApproximatePoleFlightTuning.ARRIVAL_HORIZONTAL_TOLERANCE_M) {
                        // A failed turn throws, and mapCatching turns it into the flight's
                        // failure.
                        rotateAircraftYawTo(
                            GeoUtils.bearingBetween(here, target),
                            ApproximatePoleFlightTuning.HORIZONTAL_START_MAX_YAW_ERROR_DEG,
                        ).getOrThrow()
                    }
                    navigateTo(
                        target = target,
                        label = pole.id,
                        context = FlightSafetyContext.APPROACH_POLE,
                        speedFor = ::approachSpeed,
                        toleranceM = ApproximatePoleFlightTuning.ARRIVAL_HORIZONTAL_TOLERANCE_M,
                        maxArrivalSpeedMs = ApproximatePoleFlightTuning.ARRIVAL_MAX_SPEED_MS,
                        maxSeconds = ApproximatePoleFlightTuning.MAX_SECONDS,
                        requiredStableSamples = ApproximatePoleFlightTuning.REQUIRED_STABLE_SAMPLES,
                    ).getOrThrow()
                }
                // Waits for preparation even when the flight result is a failure.
                prepJob.join()
                flight
            }
        }
        // Hover hold starts only after a successful arrival.
        if (result.isSuccess) startHoverHold()
        // element stays null if preparation did not store a result; failures are reported but do
        // not change the result.
        preparation.element?.let { (gimbal, camera) ->
            gimbal.onFailure { statusNow("S2: gimbal -45° neizdevās: ${it.message}") }
            camera.onFailure { statusNow("S2: kameras sagatavošana neizdevās: ${it.message}") }
        }
        return result
    }

    override suspend fun goToNextApproximatePole(nextPole: Pole?): Result<Unit> =
        nextPole?.let { flyToApproximatePole(it) } ?: Result.failure(IllegalStateException("Nākamais stabs nav izvēlēts"))

    override suspend fun flyToTapTarget(target: GeoPoint): Result<Unit> = runMotion { flyLevelTo(target, "TAP") }.onSuccess { startHoverHold() }

    /** Takes app control (the sticks may be with the remote) and flies level at the current altitude to [target]. */
    private suspend fun flyLevelTo(target: GeoPoint, label: String): Result<Unit> {
        // App control is taken before the altitude is read.
        enableAppControl().onFailure { return Result.failure(it) }
        val altitude = readLocation()?.altitude ?: return Result.failure(IllegalStateException("Drona pozīcija nav pieejama"))
        return navigateTo(
            target = target.copy(altM = altitude),
            label = label,
            context = FlightSafetyContext.APPROACH_POLE,
            speedFor = ::approachSpeed,
            toleranceM = ApproximatePoleFlightTuning.ARRIVAL_HORIZONTAL_TOLERANCE_M,
            maxArrivalSpeedMs = ApproximatePoleFlightTuning.ARRIVAL_MAX_SPEED_MS,
            maxSeconds = ApproximatePoleFlightTuning.MAX_SECONDS,
        )
    }

    override suspend fun prepareTapCamera(): Result<Unit> = runCatching { prepareAiNadirCameraExt() }

    /**
     * Speed by distance band, the farthest band checked first, then capped by
     * params.transitSpeedMs: a distance between the _15_00 and _30_00 thresholds gets
     * APPROACH_SPEED_15_00_MS unless transitSpeedMs is lower.
     */
    private fun approachSpeed(distanceM: Double): Double = min(
        params.transitSpeedMs,
        when {
            distanceM >= ApproximatePoleFlightTuning.APPROACH_DISTANCE_30_00_M -> ApproximatePoleFlightTuning.APPROACH_SPEED_30_00_MS
            distanceM >= ApproximatePoleFlightTuning.APPROACH_DISTANCE_15_00_M -> ApproximatePoleFlightTuning.APPROACH_SPEED_15_00_MS
            distanceM >= ApproximatePoleFlightTuning.APPROACH_DISTANCE_8_00_M -> ApproximatePoleFlightTuning.APPROACH_SPEED_8_00_MS
            distanceM >= ApproximatePoleFlightTuning.APPROACH_DISTANCE_3_00_M -> ApproximatePoleFlightTuning.APPROACH_SPEED_3_00_MS
            distanceM >= ApproximatePoleFlightTuning.APPROACH_DISTANCE_1_50_M -> ApproximatePoleFlightTuning.APPROACH_SPEED_1_50_MS
            else -> ApproximatePoleFlightTuning.APPROACH_SPEED_0_80_MS
        },
    )

    private suspend fun climbTo(altitudeM: Double, label: String): Result<Unit> {
        // The target is the current spot at the new altitude. Infinite horizontal tolerance and
        // zero speed make navigateTo a purely vertical move with no arrival speed limit.
        val location = readLocation() ?: return Result.failure(IllegalStateException("Drona pozīcija nav pieejama"))
        return navigateTo(
            target = GeoPoint(location.latitude, location.longitude, altitudeM),
            label = label,
            context = FlightSafetyContext.APPROACH_POLE,
            speedFor = { 0.0 },
            toleranceM = Double.MAX_VALUE,
            maxArrivalSpeedMs = Double.MAX_VALUE,
            maxSeconds = ApproximatePoleFlightTuning.MAX_SECONDS,
        )
    }

    /**
     * Closed-loop flight to a point: horizontal speed from speedFor(distance), a proportional
     * vertical correction and yaw towards yawTargetDeg; done after the stable arrival samples.
     * A stop request (stopWhen) ends it early with success.
     */
    private suspend fun navigateTo(
        target: GeoPoint,
        label: String,
        context: FlightSafetyContext,
        speedFor: (Double) -> Double,
        toleranceM: Double,
        maxArrivalSpeedMs: Double,
        maxSeconds: Double,
        verticalToleranceM: Double = params.inspectionArrivalVerticalToleranceM,
        requiredStableSamples: Int = params.inspectionRequiredStableSamples,
        yawTargetDeg: (() -> Double?)? = null,
        waypointIndex: Int? = null,
        totalWaypoints: Int? = null,
        stopWhen: () -> Boolean = { false },
    ): Result<Unit> {
        // Timeout is measured with nanoTime, which wall-clock changes do not move.
        val startedAt = System.nanoTime()
        // Consecutive samples that meet every arrival condition; one miss resets it to zero.
        var stable = 0
        var lastTargetEventMs = 0L
        while (true) {
            // Checked first, so a requested stop ends the leg with success at once; no zero
            // command is sent on this path.
            if (stopWhen()) return Result.success(Unit)
            // DJI return-home or landing ends the leg by exception, which runMotion turns into a
            // failure.
            evaluateDjiSystemFlightOverride()?.let { throw FlightSafetyManualControlException(it) }
            // The timeout is checked before arrival, so a slow final approach can still fail after
            // sending one zero command.
            if ((System.nanoTime() - startedAt) / 1e9 > maxSeconds) {
                sendStick(0.0, 0.0, 0.0, 0.0)
                return Result.failure(IllegalStateException("$label: mērķis nav sasniegts ${maxSeconds.toInt()} s laikā"))
            }
            val location = readLocation() ?: return Result.failure(IllegalStateException("Drona pozīcija nav pieejama"))
            val here = GeoPoint(location.latitude, location.longitude, location.altitude)
            val distance = GeoUtils.distanceMeters(here, target)
            // Positive dz means the target is higher and the aircraft climbs.
            val dz = target.altM - location.altitude
            val velocity = readKey(FlightControllerKey.KeyAircraftVelocity)
            val speed = velocity?.let { hypot(it.x, it.y) } ?: 0.0
            val horizontalDone = distance <= toleranceM
            val verticalDone = abs(dz) <= verticalToleranceM
            // Horizontal, vertical and speed conditions must hold in the same sample; with
            // requiredStableSamples 3, three passing loops in a row end the leg.
            stable = if (horizontalDone && verticalDone && speed <= maxArrivalSpeedMs) stable + 1 else 0
            if (stable >= requiredStableSamples) {
                sendStick(0.0, 0.0, 0.0, 0.0)
                return Result.success(Unit)
            }
            // Target events are sent only for inspection points, at most once per
            // INSPECTION_TRANSIT_STATUS_INTERVAL_MS.
            if (waypointIndex != null && totalWaypoints != null) {
                val now = System.currentTimeMillis()
                if (now - lastTargetEventMs >= InspectionFlightTuning.INSPECTION_TRANSIT_STATUS_INTERVAL_MS) {
                    lastTargetEventMs = now
                    missionTargetCallback?.invoke(InspectionMissionTargetEvent(label, waypointIndex, totalWaypoints, distance))
                }
            }
            // Speed never exceeds the remaining distance per second, so one loop can't overshoot.
            val horizontalSpeed = if (horizontalDone) 0.0 else min(speedFor(distance), distance)
            // cos gives the north part and sin the east part, so a bearing of 90° sends all
            // horizontal speed east.
            val bearing = Math.toRadians(GeoUtils.bearingBetween(here, target))
            // dz times VERTICAL_GAIN, clamped to MAX_VERTICAL_SPEED_MS: dz 5 m gives 3.0 m/s up,
            // dz -1.2 m gives 1.2 m/s down.
            val up = if (verticalDone) 0.0 else (dz * VERTICAL_GAIN).coerceIn(-MAX_VERTICAL_SPEED_MS, MAX_VERTICAL_SPEED_MS)
            val heading = readKey(FlightControllerKey.KeyCompassHeading) ?: 0.0
            // Yaw is commanded only when a target function is given and returns a value.
            val yawRate = yawTargetDeg?.invoke()?.let { yawRateTowards(it, heading) } ?: 0.0
            val outcome = commandVelocity(
                horizontalSpeed * cos(bearing), horizontalSpeed * sin(bearing), up, yawRate,
                context, label, distance, waypointIndex, totalWaypoints,
            )
            // SENT and CONTINUE_AFTER_HOLD both keep the loop going.
            when (outcome) {
                FlightSafetyCommandOutcome.ABORTED -> return Result.failure(IllegalStateException("$label: operators pārtrauca"))
                FlightSafetyCommandOutcome.MANUAL_CONTROL ->
                    throw FlightSafetyManualControlException("$label: operators pārņēma vadību")
                else -> Unit
            }
            delay(InspectionFlightTuning.INSPECTION_CONTROL_LOOP_INTERVAL_MS)
        }
    }

    private fun yawRateTowards(targetDeg: Double, headingDeg: Double): Double {
        // Error is brought into -180..180 so the turn takes the short way: target 10° with heading
        // 350° gives +20°.
        val error = wrapDeg(targetDeg - headingDeg)
        // Inside the deadband no yaw is commanded.
        if (abs(error) <= InspectionFlightTuning.INSPECTION_YAW_DEADBAND_DEG) return 0.0
        // The fast test profile turns harder (FastInspectionTestTuning.GO_TO_POLE_*).
        val gain = if (fastInspectionTestEnabled) FastInspectionTestTuning.GO_TO_POLE_PRE_HORIZONTAL_YAW_GAIN else ApproximatePoleFlightTuning.GO_TO_POLE_PRE_HORIZONTAL_YAW_GAIN
        val maxRate = if (fastInspectionTestEnabled) FastInspectionTestTuning.GO_TO_POLE_YAW_MAX_RATE_DEG_S else ApproximatePoleFlightTuning.GO_TO_POLE_YAW_MAX_RATE_DEG_S
        // Proportional rate, limited to the profile's maximum either way.
        val rate = (error * gain).coerceIn(-maxRate, maxRate)
        // Never slower than the minimum rate, and never more than the error per 100 ms loop.
        val minRate = min(InspectionFlightTuning.INSPECTION_YAW_MIN_RATE_DEG_S, abs(error) * 10)
        // With an error of 0.3° outside the deadband the limit is 3 °/s, so one 100 ms loop turns
        // at most 0.3°; a small proportional rate is raised to the minimum rate but never above
        // that limit.
        return if (abs(rate) < minRate) minRate * Math.signum(error) else min(abs(rate), abs(error) * 10) * Math.signum(error)
    }

    suspend fun rotateAircraftYawTo(targetYawDeg: Double, toleranceDeg: Double): Result<Unit> {
        // Turns in place with yaw only and no SafetyEnvelope check.
        val startedAt = System.nanoTime()
        while (true) {
            val heading = readKey(FlightControllerKey.KeyCompassHeading)
                ?: return Result.failure(IllegalStateException("Kurss nav pieejams"))
            val error = wrapDeg(targetYawDeg - heading)
            if (abs(error) <= toleranceDeg) {
                sendStick(0.0, 0.0, 0.0, 0.0)
                return Result.success(Unit)
            }
            // On timeout it fails and reports the remaining error.
            if ((System.nanoTime() - startedAt) / 1e9 > ApproximatePoleFlightTuning.HORIZONTAL_START_YAW_VERIFY_MAX_SECONDS) {
                return Result.failure(IllegalStateException("Yaw %.1f° nav sasniegts (kļūda %.1f°)".format(targetYawDeg, error)))
            }
            sendStick(0.0, 0.0, 0.0, yawRateTowards(targetYawDeg, heading))
            delay(InspectionFlightTuning.INSPECTION_CONTROL_LOOP_INTERVAL_MS)
        }
    }

    /**
     * One velocity command through SafetyEnvelope. A hold hovers, raises a FlightSafetyEvent and
     * waits for the operator's decision.
     */
    private suspend fun commandVelocity(
        northMs: Double,
        eastMs: Double,
        upMs: Double,
        yawRateDegS: Double,
        context: FlightSafetyContext,
        targetLabel: String,
        remainingDistanceM: Double,
        waypointIndex: Int? = null,
        totalWaypoints: Int? = null,
        holdWaitsForOperator: Boolean = true,
    ): FlightSafetyCommandOutcome {
        // Snapshot at the current altitude, taken before the command is evaluated.
        val snapshot = perceptionMonitor.snapshot(readLocation()?.altitude)
        val velocity = readKey(FlightControllerKey.KeyAircraftVelocity)
        val actualSpeed = velocity?.let { hypot(it.x, it.y) } ?: 0.0
        // A command that should move us while the aircraft stands still means DJI is braking.
        stallSamples = if (hypot(northMs, eastMs) >= PerceptionSafetyTuning.STALL_REQUESTED_SPEED_MIN_MS &&
            remainingDistanceM >= PerceptionSafetyTuning.STALL_MIN_REMAINING_DISTANCE_M &&
            actualSpeed <= PerceptionSafetyTuning.STALL_ACTUAL_SPEED_MAX_MS
        ) stallSamples + 1 else 0
        // SafetyEnvelope may scale or replace the requested velocities; only its result is sent.
        val result = SafetyEnvelope.evaluate(
            northMs, eastMs, upMs, yawRateDegS, snapshot,
            djiBrakeSuspected = stallSamples >= PerceptionSafetyTuning.STALL_REQUIRED_SAMPLES,
            operatorOverrideActive = System.currentTimeMillis() < operatorOverrideUntilMs,
        )
        // Commands that need no hold are sent and logged; the function returns after one step.
        if (!result.holdRequired) {
            sendStick(result.northVelocityMs, result.eastVelocityMs, result.verticalVelocityMs, result.yawRateDegS)
            val location = readLocation()
            // The row holds the values actually sent and the measured velocity with up positive,
            // from DJI's north-east-down z.
            flightDynamicsDiagnostics.record(
                context.name, result.northVelocityMs, result.eastVelocityMs, result.verticalVelocityMs, result.yawRateDegS,
                velocity?.x, velocity?.y, velocity?.z?.let { -it },
                location?.let { GeoPoint(it.latitude, it.longitude, it.altitude) },
                readKey(FlightControllerKey.KeyCompassHeading), remainingDistanceM,
            )
            return FlightSafetyCommandOutcome.SENT
        }
        // The stall count restarts so detection begins anew after the hold.
        stallSamples = 0
        sendStick(0.0, 0.0, 0.0, 0.0)
        // Kept for AI pulses, which report it when they stop.
        lastHoldReason = result.reason
        // AI pulses stop at the hold; their controller decides what follows.
        if (!holdWaitsForOperator) return FlightSafetyCommandOutcome.ABORTED
        // Reset before raising the event so an answer from an earlier hold cannot release this
        // one.
        flightSafetyDecision = FlightSafetyOperatorDecision.NONE
        statusNow("DROŠĪBA: ${result.reason}")
        flightSafetyCallback?.invoke(
            FlightSafetyEvent(
                context = context,
                title = "Drošības apturēšana",
                message = result.reason,
                targetLabel = targetLabel,
                snapshot = result.snapshot,
                waypointIndex = waypointIndex,
                totalWaypoints = totalWaypoints,
            )
        )
        // Polls until the operator answers, resending a zero command each round so the aircraft
        // keeps hovering.
        while (true) {
            when (flightSafetyDecision) {
                FlightSafetyOperatorDecision.CONTINUE_TO_TARGET -> {
                    // The override window starts now and lasts OPERATOR_OVERRIDE_DURATION_MS.
                    operatorOverrideUntilMs = System.currentTimeMillis() + PerceptionSafetyTuning.OPERATOR_OVERRIDE_DURATION_MS
                    return FlightSafetyCommandOutcome.CONTINUE_AFTER_HOLD
                }
                FlightSafetyOperatorDecision.MANUAL_CONTROL -> {
                    // The reason blocks further app flight until enableAppControl clears it; the
                    // result of disabling the sticks is not checked.
                    manualOperatorReason = "OPERATOR_MANUAL_CONTROL"
                    hoverJob?.cancel()
                    suspendCancellableCoroutine { cont ->
                        stickManager.disableVirtualStick(SetDjiValueCallback(cont, "Virtual stick OFF"))
                    }
                    return FlightSafetyCommandOutcome.MANUAL_CONTROL
                }
                // ABORT leaves the aircraft hovering on the last zero command.
                FlightSafetyOperatorDecision.ABORT -> return FlightSafetyCommandOutcome.ABORTED
                FlightSafetyOperatorDecision.NONE -> Unit
            }
            sendStick(0.0, 0.0, 0.0, 0.0)
            delay(PerceptionSafetyTuning.SAFETY_DECISION_POLL_INTERVAL_MS)
        }
    }

    /**
     * Only stored; the loop in commandVelocity picks it up on its next poll, and it stays until
     * the next hold resets it to NONE.
     */
    override suspend fun setFlightSafetyDecision(decision: FlightSafetyOperatorDecision): Result<Unit> {
        flightSafetyDecision = decision
        return Result.success(Unit)
    }

    /** Reason text when DJI or the RC has taken the aircraft from the app (RTH, landing, RC mode). */
    suspend fun evaluateDjiSystemFlightOverride(): String? {
        // An unreadable mode counts as no override.
        val mode = readKey(FlightControllerKey.KeyFlightMode) ?: return null
        val reason = when (mode) {
            FlightMode.GO_HOME, FlightMode.AUTO_LANDING, FlightMode.FORCE_LANDING -> "DJI_${mode.name}"
            else -> return null
        }
        // Stored so the block reason is visible to the UI; enableAppControl clears it.
        manualOperatorReason = reason
        return reason
    }

    // ---- gimbal and camera -----------------------------------------------------------------

    suspend fun rotateGimbalPitch(pitchDeg: Double): Result<Unit> {
        // An unreadable pitch counts as 0°; the change size picks the rotation duration, e.g. from
        // -45° to -90° is 45°, the GT_30 band.
        val delta = abs(pitchDeg - (DjiRngReader.readGimbalPitchDeg() ?: 0.0))
        val rotation = GimbalAngleRotation().apply {
            mode = GimbalAngleRotationMode.ABSOLUTE_ANGLE
            pitch = pitchDeg
            rollIgnored = true
            yawIgnored = true
            duration = when {
                delta <= 5.0 -> FastInspectionTestTuning.GIMBAL_DURATION_LE_5_DEG_S
                delta <= 15.0 -> FastInspectionTestTuning.GIMBAL_DURATION_LE_15_DEG_S
                delta <= 30.0 -> FastInspectionTestTuning.GIMBAL_DURATION_LE_30_DEG_S
                else -> FastInspectionTestTuning.GIMBAL_DURATION_GT_30_DEG_S
            }
        }
        // Suspends until GimbalPitchCallback answers.
        return suspendCancellableCoroutine { cont ->
            keyManager.performAction(
                KeyTools.createKey(GimbalKey.KeyRotateByAngle, ComponentIndexType.LEFT_OR_MAIN),
                rotation,
                GimbalPitchCallback(cont),
            )
        }
    }

    suspend fun prepareToPointManualView(): Result<Unit> = runCatching {
        // Each step throws on failure, so later steps are skipped and runCatching returns that
        // failure.
        setKey(
            KeyTools.createKey(CameraKey.KeyCameraVideoStreamSource, ComponentIndexType.LEFT_OR_MAIN),
            CameraVideoStreamSourceType.WIDE_CAMERA,
            "WIDE source",
        ).getOrThrow()
        setKey(cameraKey(CameraKey.KeyCameraZoomRatios, CameraLensType.CAMERA_LENS_WIDE), MANUAL_VIEW_ZOOM, "WIDE zoom").getOrThrow()
        setKey(cameraKey(CameraKey.KeyCameraFocusMode, CameraLensType.CAMERA_LENS_WIDE), CameraFocusMode.AF, "AF").getOrThrow()
    }

    suspend fun prepareInspectionCamera(
        cameraType: InspectionCameraType,
        opticalFocalLengthMm: Double,
        targetZoomRatio: Double? = null,
        params: InspectionFlightParams,
        label: String,
    ): Result<InspectionCameraSetup> = runCatching {
        // Every camera type other than WIDE uses the zoom source.
        val source = if (cameraType == InspectionCameraType.WIDE) CameraVideoStreamSourceType.WIDE_CAMERA else CameraVideoStreamSourceType.ZOOM_CAMERA
        val lens = lensFor(source)
        // The source is switched only when it differs, followed by a settle delay.
        if (readKey(CameraKey.KeyCameraVideoStreamSource) != source) {
            setKey(KeyTools.createKey(CameraKey.KeyCameraVideoStreamSource, ComponentIndexType.LEFT_OR_MAIN), source, "$label source")
                .getOrThrow()
            delay(params.inspectionCameraSourceSettleMs)
        }
        // Zoom is read for the chosen lens, 1.0 when unknown.
        var zoom = keyManager.getValue(cameraKey(CameraKey.KeyCameraZoomRatios, lens)) ?: 1.0
        // Small differences are left alone: current 2.0, target 2.05 and a threshold of 0.1 keep
        // 2.0.
        if (targetZoomRatio != null && abs(targetZoomRatio - zoom) > params.inspectionZoomChangeThreshold) {
            setKey(cameraKey(CameraKey.KeyCameraZoomRatios, lens), targetZoomRatio, "$label zoom").getOrThrow()
            delay(params.inspectionCameraZoomSettleMs)
            // After a change the target is reported without reading the lens back.
            zoom = targetZoomRatio
        }
        // AF mode is set only when not already AF.
        if (keyManager.getValue(cameraKey(CameraKey.KeyCameraFocusMode, lens)) != CameraFocusMode.AF) {
            setKey(cameraKey(CameraKey.KeyCameraFocusMode, lens), CameraFocusMode.AF, "$label AF mode").getOrThrow()
            delay(params.inspectionCameraAfModeSettleMs)
        }
        InspectionCameraSetup(cameraType, source, lens, zoom, opticalFocalLengthMm)
    }

    suspend fun focusInspectionCameraAtCenter(
        setup: InspectionCameraSetup,
        tuning: InspectionFlightParams,
        dbgPrefix: String,
    ): Result<Unit> {
        // (0.5, 0.5) is the frame centre in normalized coordinates; a failed set returns before
        // any wait.
        setKey(cameraKey(CameraKey.KeyCameraFocusTarget, setup.lensType), DoublePoint2D(0.5, 0.5), "$dbgPrefix AF target")
            .onFailure { return Result.failure(it) }
        val endAt = System.currentTimeMillis() + tuning.inspectionCameraAfSettleMs
        while (true) {
            // Other focus states keep waiting, polled every 50 ms until the deadline.
            when (keyManager.getValue(cameraKey(CameraKey.KeyCameraFocusState, setup.lensType))) {
                CameraFocusState.SUCCESSFUL -> return Result.success(Unit)
                CameraFocusState.FAILED -> return Result.failure(IllegalStateException("$dbgPrefix: AF neizdevās"))
                else -> Unit
            }
            if (System.currentTimeMillis() >= endAt) return Result.failure(IllegalStateException("$dbgPrefix: AF nav apstiprināts"))
            delay(50)
        }
    }

    /**
     * First AF attempt, delegated to focusAtCenterAfTry.
     */
    suspend fun focusJobAttemptOne(cameraSetup: InspectionCameraSetup, tuning: InspectionFlightParams, label: String): Result<Unit> =
        focusAtCenterAfTry(cameraSetup, tuning, label)

    suspend fun prepareCameraAutoExposureForPhoto(lensType: CameraLensType, dbgPrefix: String, settleMs: Long) {
        // AE is unlocked and PROGRAM mode set before the settle delay; failures are only reported,
        // so the caller continues.
        setCameraAeLockBestEffort(lensType, false, dbgPrefix)
        setKey(cameraKey(CameraKey.KeyExposureMode, lensType), CameraExposureMode.PROGRAM, "$dbgPrefix PROGRAM")
            .onFailure { statusNow("$dbgPrefix: ${it.message}") }
        delay(settleMs)
    }

    /**
     * Best effort: a failure only produces a status line.
     */
    suspend fun setCameraAeLockBestEffort(cameraLensType: CameraLensType, lock: Boolean, reason: String) {
        setKey(cameraKey(CameraKey.KeyAELockEnabled, cameraLensType), lock, "$reason AE lock=$lock")
            .onFailure { statusNow("${it.message}") }
    }

    private suspend fun shootPhoto(label: String): Result<Unit> {
        // DJI drops photo commands that come too close together.
        val wait = lastPhotoCommandMs + params.inspectionMinPhotoCommandIntervalMs - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        // Stamped after the wait, so the spacing counts from the command actually sent.
        lastPhotoCommandMs = System.currentTimeMillis()
        return performEmptyAction(CameraKey.KeyStartShootPhoto, "$label PHOTO")
    }

    override suspend fun takePhotoNow(): Result<Unit> {
        // Lens follows the current source.
        val lens = lensFor(readKey(CameraKey.KeyCameraVideoStreamSource))
        setCameraAeLockBestEffort(lens, true, "MANUAL PHOTO")
        val result = shootPhoto("MANUAL")
        // Runs whether or not the shot succeeded, before the result is returned.
        ManualPhotoRelease(this, lens)()
        return result
    }

    fun stopManualZoomWheelControl() {
        keyManager.cancelListen(zoomWheelHolder)
    }

    private fun startManualZoomWheelControl() {
        // Removing first keeps a single listener even when pause is called repeatedly.
        stopManualZoomWheelControl()
        // Each dial step changes the WIDE zoom by 0.1x, within 1x..MAX.
        keyManager.listen(KeyTools.createKey(RemoteControllerKey.KeyRightDial), zoomWheelHolder) { _, dial ->
            if (dial == null || dial == 0) return@listen
            // Zoom 2.0 with dial +3 gives 2.3; 6.9 with +2 gives 7.1, clamped to MAX_MANUAL_ZOOM
            // 7.0.
            val zoom = (currentCameraZoomRatio + dial * 0.1).coerceIn(1.0, MAX_MANUAL_ZOOM)
            // The lens is looked up again on each dial step, so a source change between steps is
            // followed.
            keyManager.setValue(
                cameraKey(CameraKey.KeyCameraZoomRatios, lensFor(readKey(CameraKey.KeyCameraVideoStreamSource))),
                zoom,
                object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() = Unit
                    // Failures are only reported; the next dial step starts from the zoom as read
                    // then.
                    override fun onFailure(error: dji.v5.common.error.IDJIError) = statusNow("ZOOM ERROR: ${error.description()}")
                },
            )
        }
    }

    // ---- RTK monitor -----------------------------------------------------------------------

    fun startRuntimeMonitoring() {
        // A second call while the monitor runs does nothing.
        if (rtkMonitorJob?.isActive == true) return
        perceptionMonitor.start()
        DjiNetworkRtkRecovery.startDiagnostics()
        rtkMonitorJob = scope.launch {
            while (isActive) {
                sampleRtk()
                delay(RtkFlightTuning.MONITOR_INTERVAL_MS)
            }
        }
    }

    fun stopRuntimeMonitoring() {
        rtkMonitorJob?.cancel()
        rtkMonitorJob = null
        // Perception stops here even if a motion started it.
        perceptionMonitor.stop()
        DjiNetworkRtkRecovery.stopDiagnostics()
    }

    private suspend fun sampleRtk() {
        val location = readKey(RtkMobileStationKey.KeyRTKLocation)
        val now = System.currentTimeMillis()
        // Freshness is refreshed only by a readable location.
        if (location != null) lastRtkDataMs = now
        // A missing location maps to NONE.
        val status = location?.positioningSolution.toRtkStatus()
        val accuracy = location?.let { rtkAccuracy(it.stdLatitude, it.stdLongitude) }
        // Statuses FLOAT, FLOAT, FIX give counts 1, 2, 1; the first sample always counts 1.
        stableRtkSamples = if (status == lastRtkStatus) stableRtkSamples + 1 else 1
        lastRtkStatus = status
        val enabled = readKey(RtkMobileStationKey.KeyRTKEnable) == true
        val connected = readKey(RtkMobileStationKey.KeyIsRTKConnected) == true
        val fresh = lastRtkDataMs > 0 && now - lastRtkDataMs <= RtkFlightTuning.DATA_FRESHNESS_TIMEOUT_MS
        // Only FIX and FLOAT can be accurate, each against its own limit; no accuracy means not
        // accurate.
        val accurate = accuracy != null && when (status) {
            RtkStatus.FIX -> accuracy <= RtkFlightTuning.FIX_MAX_REPORTED_HORIZONTAL_ACCURACY_M
            RtkStatus.FLOAT -> accuracy <= RtkFlightTuning.FLOAT_MAX_REPORTED_HORIZONTAL_ACCURACY_M
            else -> false
        }
        // Every condition must hold, including enough samples in a row with the same status.
        val healthy = enabled && connected && fresh && accurate &&
            stableRtkSamples >= RtkFlightTuning.REQUIRED_STABLE_STATUS_SAMPLES
        val snapshot = RtkHealthSnapshot(
            status = status,
            positionMode = when {
                // Any unhealthy sample falls back to FC_GNSS, which horizontalToleranceM then
                // uses.
                healthy && status == RtkStatus.FIX -> InspectionPositionMode.RTK_FIX
                healthy && status == RtkStatus.FLOAT -> InspectionPositionMode.RTK_FLOAT
                else -> InspectionPositionMode.FC_GNSS
            },
            isEnabled = enabled,
            isConnected = connected,
            isHealthy = healthy,
            isFresh = fresh,
            horizontalAccuracyM = accuracy,
            dataAgeMs = lastRtkDataMs.takeIf { it > 0 }?.let { now - it },
            stableStatusSamples = stableRtkSamples,
            errorText = readKey(RtkMobileStationKey.KeyRTKError)?.name?.takeIf { it != "NONE" },
        )
        latestRtkHealth = snapshot
        rtkHealthCallback?.invoke(snapshot)
        // Disabled RTK counts as ok, so no recovery runs while RTK is switched off.
        escalateRtkRecovery(healthy || !enabled, now)
    }

    /** Unhealthy RTK: re-enable the module after 6 s, restart Network RTK after 10 s (with internet). */
    private suspend fun escalateRtkRecovery(ok: Boolean, now: Long) {
        if (ok) {
            // A healthy sample resets the stretch and the step; the cycle cooldown is kept.
            rtkUnhealthySinceMs = 0L
            rtkRecoveryStep = 0
            return
        }
        // The first unhealthy sample stamps the start of the stretch.
        if (rtkUnhealthySinceMs == 0L) rtkUnhealthySinceMs = now
        // Before the first full cycle the stamp is 0, so no cooldown applies.
        if (now - lastRtkRecoveryCycleMs < RtkFlightTuning.RECOVERY_CYCLE_COOLDOWN_MS) return
        val unhealthyMs = now - rtkUnhealthySinceMs
        // At most one step per sample, always in order 0, 1, 2.
        if (rtkRecoveryStep == 0 && unhealthyMs >= RtkFlightTuning.REBIND_LISTENERS_AFTER_MS) {
            rtkRecoveryStep = 1
            // The monitor polls its keys, so a rebind is only a fresh diagnostics binding.
            DjiNetworkRtkRecovery.startDiagnostics()
        } else if (rtkRecoveryStep == 1 && unhealthyMs >= RtkFlightTuning.REENABLE_MODULE_AFTER_MS) {
            rtkRecoveryStep = 2
            // Suspends until the module answers; a failure is only reported.
            val result = suspendCancellableCoroutine { cont ->
                RTKCenter.getInstance().setAircraftRTKModuleEnabled(true, SetDjiValueCallback(cont, "RTK module ON"))
            }
            result.onFailure { statusNow("RTK: ${it.message}") }
        } else if (rtkRecoveryStep == 2 && unhealthyMs >= RtkFlightTuning.RESTART_NETWORK_RTK_AFTER_MS) {
            // The cycle ends and a new one needs a fresh unhealthy stretch after the cooldown.
            rtkRecoveryStep = 0
            rtkUnhealthySinceMs = 0L
            lastRtkRecoveryCycleMs = now
            // Without internet the cycle still ends, but nothing is restarted.
            if (internetValidated) {
                DjiNetworkRtkRecovery.restartConfiguredCustomService()
                    .onSuccess { statusNow("RTK: $it") }
                    .onFailure { statusNow("RTK restart: ${it.message}") }
            }
        }
    }

    // ---- inspection ------------------------------------------------------------------------

    override suspend fun uploadAndStartInspection(route: List<PhotoWaypoint>): Result<Unit> {
        // An empty route fails before any state changes.
        if (route.isEmpty()) return Result.failure(IllegalArgumentException("Maršruts ir tukšs"))
        inspectionRoute = route
        // Starts from the first point with no pending jump.
        inspectionIndex = 0
        pointJump = null
        inspectionLoopActive = true
        val result = runMotion {
            // The legacy mission path skips app control entirely.
            if (params.inspectionUseLegacyWaypointHover) return@runMotion runWaypointMission(route)
            enableAppControl().onFailure { return@runMotion Result.failure(it) }
            runInspectionLoop(route)
        }
        // Cleared whatever the result, then a null target event tells the UI the loop ended.
        inspectionLoopActive = false
        missionTargetCallback?.invoke(null)
        if (result.isSuccess) {
            inspectionState = InspectionRuntimeState.COMPLETED
            runtimeEvent(InspectionRuntimeEventType.MISSION_COMPLETED, "Inspekcija pabeigta", "Visi ${route.size} punkti izpildīti")
            startHoverHold()
        } else if (inspectionState != InspectionRuntimeState.MANUAL_NO_RTK) {
            inspectionState = InspectionRuntimeState.ABORTED
        }
        return result
    }

    private suspend fun runInspectionLoop(route: List<PhotoWaypoint>): Result<Unit> {
        inspectionState = InspectionRuntimeState.AUTO_RUNNING
        while (inspectionIndex in route.indices) {
            val index = inspectionIndex
            pointPhotoCaptured = false
            pointManualPhotoCaptured = false
            // Each point announces itself before flying.
            runtimeEvent(InspectionRuntimeEventType.NEXT_POINT_STARTED, "Punkts ${index + 1}/${route.size}", route[index].name, index)
            // Any point failure ends the loop with that failure.
            inspectPoint(route[index], index, route.size).onFailure { return Result.failure(it) }
            val jump = pointJump
            pointJump = null
            // A jump may point backwards, or past the end, which ends the loop with success.
            inspectionIndex = jump ?: (index + 1)
        }
        return Result.success(Unit)
    }

    /** Legacy path: the route as one DJI waypoint mission (WPML KMZ) that DJI flies and photographs itself. */
    private suspend fun runWaypointMission(route: List<PhotoWaypoint>): Result<Unit> {
        // DJI flies waypoint missions only with virtual stick off.
        suspendCancellableCoroutine { cont: CancellableContinuation<Result<Unit>> ->
            stickManager.disableVirtualStick(SetDjiValueCallback(cont, "Virtual stick OFF"))
        }
        // The KMZ goes into the cache under the mission name, the same name startMission uses.
        val kmz = WpmlKmzBuilder().writeSkeletonKmz(route, File(appContext.cacheDir, "waypoints/$WAYPOINT_MISSION_NAME.kmz"))
        val manager = WaypointMissionManager.getInstance()
        suspendCancellableCoroutine { cont: CancellableContinuation<Result<Unit>> ->
            manager.pushKMZFileToAircraft(kmz.path, object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double?) = Unit
                // isActive keeps the continuation from being resumed twice.
                override fun onSuccess() { if (cont.isActive) cont.resume(Result.success(Unit)) }
                override fun onFailure(error: dji.v5.common.error.IDJIError) {
                    if (cont.isActive) cont.resume(Result.failure(IllegalStateException("KMZ augšupielāde neizdevās: ${error.description()}")))
                }
            })
        }.onFailure { return Result.failure(it) }
        // Completed by the listener with one of the three terminal states.
        val end = CompletableDeferred<WaypointMissionExecuteState>()
        val listener = WaypointMissionExecuteStateListener { state ->
            if (state == WaypointMissionExecuteState.FINISHED || state == WaypointMissionExecuteState.INTERRUPTED ||
                state == WaypointMissionExecuteState.DISCONNECTED
            ) end.complete(state)
        }
        // Registered before startMission so an early terminal state is not missed.
        manager.addWaypointMissionExecuteStateListener(listener)
        try {
            suspendCancellableCoroutine { cont -> manager.startMission(WAYPOINT_MISSION_NAME, SetDjiValueCallback(cont, "Waypoint misija")) }
                .onFailure { return Result.failure(it) }
            // Waits with no timeout; only a terminal state or cancellation ends it.
            val state = end.await()
            return if (state == WaypointMissionExecuteState.FINISHED) Result.success(Unit)
            else Result.failure(IllegalStateException("Waypoint misija beidzās: $state"))
        } finally {
            // Removed on every exit, including failure and cancellation.
            manager.removeWaypointMissionExecuteStateListener(listener)
        }
    }

    /**
     * RTK_FIX and an unknown mode both use the tolerance from params.
     */
    private fun horizontalToleranceM(): Double = when (latestRtkHealth?.positionMode) {
        InspectionPositionMode.RTK_FLOAT -> InspectionFlightTuning.INSPECTION_FLOAT_HORIZONTAL_TOLERANCE_M
        InspectionPositionMode.FC_GNSS -> InspectionFlightTuning.INSPECTION_GNSS_HORIZONTAL_TOLERANCE_M
        else -> params.inspectionArrivalHorizontalToleranceM
    }

    private fun inspectionSpeed(distanceM: Double): Double {
        // The cap is the normal inspection speed, or with the fast test profile a long or short
        // transit cap by distance.
        val cap = when {
            !fastInspectionTestEnabled -> params.inspectionSpeedMs
            distanceM >= FastInspectionTestTuning.LONG_TRANSIT_MIN_DISTANCE_M -> FastInspectionTestTuning.LONG_TRANSIT_MAX_SPEED_MS
            else -> FastInspectionTestTuning.SHORT_TRANSIT_MAX_SPEED_MS
        }
        // Beyond the _6_00 threshold the cap applies; closer, the band speed is used unless the
        // cap is lower.
        return min(cap, when {
            distanceM >= InspectionFlightTuning.INSPECTION_APPROACH_DISTANCE_6_00_M -> cap
            distanceM >= InspectionFlightTuning.INSPECTION_APPROACH_DISTANCE_4_00_M -> InspectionFlightTuning.INSPECTION_APPROACH_SPEED_6_00_MS
            distanceM >= InspectionFlightTuning.INSPECTION_APPROACH_DISTANCE_2_00_M -> InspectionFlightTuning.INSPECTION_APPROACH_SPEED_4_00_MS
            distanceM >= InspectionFlightTuning.INSPECTION_APPROACH_DISTANCE_1_00_M -> InspectionFlightTuning.INSPECTION_APPROACH_SPEED_2_00_MS
            distanceM >= InspectionFlightTuning.INSPECTION_APPROACH_DISTANCE_0_40_M -> InspectionFlightTuning.INSPECTION_APPROACH_SPEED_1_00_MS
            else -> InspectionFlightTuning.INSPECTION_APPROACH_SPEED_0_40_MS
        })
    }

    private suspend fun inspectPoint(waypoint: PhotoWaypoint, index: Int, total: Int): Result<Unit> = coroutineScope {
        val label = "${index + 1}/$total ${waypoint.name}"
        // One params copy for the whole point.
        val tuning = params
        // Gimbal and camera pre-arm run during the flight; returning from the scope still waits
        // for both.
        val gimbalPreArm = async { plannedGimbalPreArm(waypoint) }
        val cameraPreArm = async { plannedCameraPreArm(waypoint, tuning, label) }
        // A fixed waypoint heading wins; otherwise the aircraft faces headingTarget from where it
        // is at each step, and an unreadable position gives no yaw.
        val yawTarget = { waypoint.headingDeg ?: readLocation()?.let { GeoUtils.bearingBetween(GeoPoint(it.latitude, it.longitude, it.altitude), waypoint.headingTarget) } }
        var arrived = false
        while (!arrived) {
            // The leg stops early on a point jump or RTK loss, which are handled below.
            val flight = navigateTo(
                target = waypoint.position,
                label = waypoint.name,
                context = FlightSafetyContext.INSPECTION_POINT,
                speedFor = ::inspectionSpeed,
                toleranceM = horizontalToleranceM(),
                maxArrivalSpeedMs = tuning.inspectionArrivalMaxSpeedMs,
                maxSeconds = tuning.inspectionMaxSecondsPerPoint,
                yawTargetDeg = yawTarget,
                waypointIndex = index,
                totalWaypoints = total,
                stopWhen = { pointJump != null || rtkLost() },
            )
            flight.onFailure { return@coroutineScope Result.failure(it) }
            // A jump ends the point with success so runInspectionLoop can move on.
            if (pointJump != null) return@coroutineScope Result.success(Unit)
            // After RTK handling the leg is flown again unless the operator jumped.
            if (rtkLost()) {
                handleRtkLoss(index, total, waypoint.name).onFailure { return@coroutineScope Result.failure(it) }
                if (pointJump != null) return@coroutineScope Result.success(Unit)
            } else {
                arrived = true
            }
        }
        // Pre-arm failures only produce status lines; the final corrections before the photo still
        // run.
        gimbalPreArm.await().onFailure { statusNow("$label gimbal pre-arm: ${it.message}") }
        cameraPreArm.await().onFailure { statusNow("$label kamera pre-arm: ${it.message}") }
        // Points without a photo end on arrival.
        if (!waypoint.takePhoto) return@coroutineScope Result.success(Unit)
        shootInspectionPoint(waypoint, index, total, label)
    }

    private suspend fun shootInspectionPoint(waypoint: PhotoWaypoint, index: Int, total: Int, label: String): Result<Unit> {
        val tuning = params
        // The position at arrival becomes the locked position for the shot and the photo record.
        val location = readLocation() ?: return Result.failure(IllegalStateException("Drona pozīcija nav pieejama"))
        val locked = GeoPoint(location.latitude, location.longitude, location.altitude)
        // The shot is resolved from the actual position, not the planned one.
        val shot = shotResolver.resolve(waypoint, locked, tuning.inspectionCameraFrameSafetyMargin)
        val heading = readKey(FlightControllerKey.KeyCompassHeading) ?: 0.0
        // Yaw and gimbal corrections are best effort; only a camera setup failure ends the point.
        finalYawCorrection(tuning, tuning.inspectionFinalYawToleranceDeg, wrapDeg(shot.yawDeg - heading), shot)
            .onFailure { statusNow("$label yaw: ${it.message}") }
        finalGimbalCorrection(tuning, tuning.inspectionFinalGimbalToleranceDeg, DjiRngReader.readGimbalPitchDeg(), shot)
            .onFailure { statusNow("$label gimbal: ${it.message}") }
        val setup = finalCameraSetup(shot, tuning, label).getOrElse { return Result.failure(it) }

        // AF is reused when the same lens, zoom and focus distance are kept at nearly the same spot.
        val memory = inspectionAfMemory
        // Reuse needs the same lens, recent memory, near-equal zoom and focus distance, and small
        // horizontal and vertical drift; any miss means a fresh AF.
        val reuseAf = memory != null &&
            memory.lensType == setup.lensType &&
            System.currentTimeMillis() - memory.timestampMs <= tuning.inspectionAfReuseMaxAgeMs &&
            abs(memory.zoomRatio - setup.zoomRatio) <= tuning.inspectionAfReuseMaxZoomDelta &&
            abs(memory.focusDistanceM - shot.focusDistanceM) <= tuning.inspectionAfReuseMaxFocusDistanceDeltaM &&
            GeoUtils.distanceMeters(memory.lockedPosition, locked) <= tuning.inspectionAfReuseMaxHorizontalDriftM &&
            abs(memory.lockedPosition.altM - locked.altM) <= tuning.inspectionAfReuseMaxVerticalDriftM
        // The profile switch chooses parallel or sequential AF/AE.
        val outcome = if (FastInspectionTestTuning.AF_AE_PARALLEL_ENABLED) {
            coroutineScope { runFastInspectionAfAeBody(reuseAf, label, this@DjiMsdkGateway, setup, tuning) }
        } else {
            val af = runFocusJob(reuseAf, label, this, setup, tuning)
            // Exposure runs only after a successful AF.
            val ae = af.isSuccess && runExposureCompleted(this, setup, label, tuning)
            FastInspectionAfAeOutcome(af.isSuccess && ae, !reuseAf, false, af.exceptionOrNull())
        }
        // Without AF/AE the point fails and no photo is taken.
        if (!outcome.triggered) {
            return Result.failure(IllegalStateException("$label: AF/AE neizdevās: ${outcome.failure?.message}"))
        }

        var photo: Result<Unit> = Result.failure(IllegalStateException("$label: foto nav uzņemts"))
        // One try plus INSPECTION_PHOTO_RETRY_ATTEMPTS retries, with a delay after each failure.
        for (attempt in 1..(1 + InspectionFlightTuning.INSPECTION_PHOTO_RETRY_ATTEMPTS)) {
            if (InspectionFlightTuning.INSPECTION_CAMERA_AE_LOCK_BEFORE_PHOTO) {
                setCameraAeLockBestEffort(setup.lensType, true, "$label PHOTO TRY $attempt")
            }
            photo = shootPhoto(label)
            // Runs after every try, whether it succeeded or not.
            InspectionPhotoTryRelease(this, setup, label, attempt)()
            if (photo.isSuccess) break
            delay(InspectionFlightTuning.INSPECTION_PHOTO_RETRY_DELAY_MS)
        }
        photo.onFailure { return Result.failure(it) }
        pointPhotoCaptured = true
        // The memory is refreshed only after a successful photo.
        inspectionAfMemory = InspectionAfMemory(setup.lensType, setup.zoomRatio, shot.focusDistanceM, waypoint.stationId, locked, System.currentTimeMillis())

        // Actual values fall back to the heading read before the corrections and to the resolved
        // gimbal pitch when state is unavailable.
        val state = getDroneState().getOrNull()
        val rtk = latestRtkHealth
        photoCaptureCallback?.invoke(
            InspectionPhotoCaptureEvent(
                waypointName = waypoint.name,
                waypointIndex = index,
                totalWaypoints = total,
                timestampMs = System.currentTimeMillis(),
                droneState = state,
                plannedPosition = waypoint.position,
                lockedPosition = locked,
                plannedYawDeg = waypoint.headingDeg,
                actualYawDeg = state?.yawDeg ?: heading,
                plannedGimbalPitchDeg = waypoint.gimbalPitchDeg,
                actualGimbalPitchDeg = state?.gimbalPitchDeg ?: shot.gimbalPitchDeg,
                plannedFocusDistanceM = waypoint.focusDistanceM,
                actualFocusDistanceM = shot.focusDistanceM,
                plannedCameraType = waypoint.cameraType.name,
                actualCameraType = setup.cameraType.name,
                plannedFocalLengthMm = waypoint.opticalFocalLengthMm,
                actualFocalLengthMm = shot.opticalFocalLengthMm,
                actualZoomRatio = setup.zoomRatio,
                requiredFrameSizeM = waypoint.requiredFrameSizeM,
                frameConstraint = waypoint.frameConstraint.name,
                shotType = waypoint.shotType.name,
                stationId = waypoint.stationId,
                reusedArrivalLock = false,
                arrivalHorizontalToleranceM = horizontalToleranceM(),
                arrivalVerticalToleranceM = tuning.inspectionArrivalVerticalToleranceM,
                actualFrameWidthM = shot.frameWidthM,
                actualFrameHeightM = shot.frameHeightM,
                horizontalTargetDistanceM = shot.horizontalTargetDistanceM,
                verticalDownM = shot.verticalDownM,
                horizontalPositionErrorM = GeoUtils.distanceMeters(locked, waypoint.position),
                verticalPositionErrorM = locked.altM - waypoint.position.altM,
                positionMode = (rtk?.positionMode ?: InspectionPositionMode.FC_GNSS).name,
                reportedHorizontalAccuracyM = rtk?.horizontalAccuracyM,
                captureMode = "AUTO",
                waypointStatus = "CAPTURED",
            )
        )
        // Waits for both the post-photo delay and the camera reconfigure time before the next
        // point.
        delay(tuning.inspectionPostPhotoDelayMs + tuning.inspectionCameraReconfigureAfterPhotoMs)
        return Result.success(Unit)
    }

    /** RTK counts as lost during the loop only when the monitor runs and the route was planned on RTK. */
    private fun rtkLost(): Boolean {
        val rtk = latestRtkHealth ?: return false
        // Every condition must hold: monitor running, no-RTK mode off, automatic running, the
        // point planned on FIX and an unhealthy last sample.
        return rtkMonitorJob?.isActive == true &&
            !noRtkAutoStatus.enabled &&
            inspectionState == InspectionRuntimeState.AUTO_RUNNING &&
            inspectionRoute.getOrNull(inspectionIndex)?.centerRtkStatus == RtkStatus.FIX &&
            !rtk.isHealthy
    }

    /**
     * Hover and ask the operator: wait for RTK (then resume automatically or finish the point by
     * hand), or take manual control now.
     */
    private suspend fun handleRtkLoss(index: Int, total: Int, name: String): Result<Unit> {
        // Hovers first, then asks the operator.
        sendStick(0.0, 0.0, 0.0, 0.0)
        // Earlier answers are cleared so they cannot decide this loss.
        rtkLossDecision = null
        rtkRecoveryDecision = null
        inspectionState = InspectionRuntimeState.WAITING_FOR_RTK_DECISION
        runtimeEvent(InspectionRuntimeEventType.RTK_LOST, "RTK zudis", "Gaidīt RTK vai pārņemt vadību?", index, seconds = 0)
        val lostAt = System.currentTimeMillis()
        var lastTickMs = lostAt
        while (true) {
            val now = System.currentTimeMillis()
            // A tick event with elapsed whole seconds goes out every UI_COUNTER_INTERVAL_MS.
            if (now - lastTickMs >= RtkFlightTuning.UI_COUNTER_INTERVAL_MS) {
                lastTickMs = now
                val seconds = ((now - lostAt) / 1000).toInt()
                runtimeEvent(InspectionRuntimeEventType.RTK_LOST_TICK, "RTK zudis", "$seconds s", index, seconds = seconds)
            }
            when (inspectionState) {
                InspectionRuntimeState.WAITING_FOR_RTK_DECISION -> when (rtkLossDecision) {
                    true -> {
                        // Waiting moves to WAITING_FOR_RTK and announces it once.
                        inspectionState = InspectionRuntimeState.WAITING_FOR_RTK
                        runtimeEvent(InspectionRuntimeEventType.RTK_RECOVERY_WAIT, "Gaida RTK", name, index)
                    }
                    false -> {
                        inspectionState = InspectionRuntimeState.MANUAL_NO_RTK
                        manualOperatorReason = "RTK_LOST_MANUAL_CONTROL"
                        // The failure carries FlightSafetyManualControlException; the result of
                        // disabling the sticks is not checked.
                        suspendCancellableCoroutine { cont ->
                            stickManager.disableVirtualStick(SetDjiValueCallback(cont, "Virtual stick OFF"))
                        }
                        runtimeEvent(InspectionRuntimeEventType.MANUAL_CONTROL_ACTIVE, "Manuāla vadība", "RTK zudis; vadība pie pults", index)
                        return Result.failure(FlightSafetyManualControlException("RTK zudis: manuāla vadība"))
                    }
                    null -> Unit
                }
                // Recovery is decided by the monitor's latest snapshot.
                InspectionRuntimeState.WAITING_FOR_RTK -> if (latestRtkHealth?.isHealthy == true) {
                    inspectionState = InspectionRuntimeState.RTK_RECOVERED_CHOICE
                    runtimeEvent(InspectionRuntimeEventType.RTK_RECOVERED, "RTK atjaunots", "Turpināt automātiski?", index, rtk = latestRtkHealth)
                }
                InspectionRuntimeState.RTK_RECOVERED_CHOICE -> when (rtkRecoveryDecision) {
                    true -> {
                        inspectionState = InspectionRuntimeState.AUTO_RUNNING
                        // Returning success makes inspectPoint fly the leg again.
                        return Result.success(Unit)
                    }
                    false -> {
                        // The operator finishes this point by hand and then asks for the next one.
                        inspectionState = InspectionRuntimeState.MANUAL_FINISH_CURRENT_POINT
                        runtimeEvent(InspectionRuntimeEventType.RTK_RECOVERED_MANUAL_READY, "Manuāls punkts", name, index)
                        // Hovers until the operator requests a point, which then ends the point.
                        while (pointJump == null) {
                            sendStick(0.0, 0.0, 0.0, 0.0)
                            delay(RtkFlightTuning.OPERATOR_DECISION_POLL_INTERVAL_MS)
                        }
                        inspectionState = InspectionRuntimeState.AUTO_RUNNING
                        return Result.success(Unit)
                    }
                    null -> Unit
                }
                else -> return Result.success(Unit)
            }
            // A zero command each poll keeps the aircraft hovering while waiting.
            sendStick(0.0, 0.0, 0.0, 0.0)
            delay(RtkFlightTuning.OPERATOR_DECISION_POLL_INTERVAL_MS)
        }
    }

    override suspend fun setInspectionRtkLossDecision(waitForRtk: Boolean): Result<Unit> {
        // Answers are accepted only in the matching state, so late taps fail.
        if (inspectionState != InspectionRuntimeState.WAITING_FOR_RTK_DECISION) {
            return Result.failure(IllegalStateException("Inspekcija negaida RTK lēmumu"))
        }
        rtkLossDecision = waitForRtk
        return Result.success(Unit)
    }

    override suspend fun setInspectionRtkRecoveryDecision(resumeAutomatically: Boolean): Result<Unit> {
        if (inspectionState != InspectionRuntimeState.RTK_RECOVERED_CHOICE) {
            return Result.failure(IllegalStateException("Inspekcija negaida RTK atjaunošanas lēmumu"))
        }
        rtkRecoveryDecision = resumeAutomatically
        return Result.success(Unit)
    }

    override suspend fun requestNextInspectionPoint(skipCurrent: Boolean): Result<Unit> {
        if (!inspectionLoopActive) return Result.failure(IllegalStateException("Inspekcija nav aktīva"))
        // Read once so the skip event and the jump use the same index.
        val index = inspectionIndex
        if (skipCurrent) {
            runtimeEvent(InspectionRuntimeEventType.POINT_SKIPPED, "Punkts izlaists", inspectionRoute.getOrNull(index)?.name.orEmpty(), index)
        }
        // The next index may lie past the end, which finishes the loop.
        pointJump = index + 1
        return Result.success(Unit)
    }

    override suspend fun requestPreviousInspectionPoint(): Result<Unit> {
        if (!inspectionLoopActive) return Result.failure(IllegalStateException("Inspekcija nav aktīva"))
        // Clamped, so from the first point it repeats point 0.
        pointJump = max(0, inspectionIndex - 1)
        return Result.success(Unit)
    }

    private fun runtimeEvent(
        type: InspectionRuntimeEventType,
        title: String,
        message: String,
        index: Int? = null,
        seconds: Int? = null,
        rtk: RtkHealthSnapshot? = null,
    ) {
        runtimeEventCallback?.invoke(
            InspectionRuntimeEvent(
                type = type,
                title = title,
                message = message,
                seconds = seconds,
                waypointIndex = index,
                totalWaypoints = inspectionRoute.size,
                waypointName = index?.let { inspectionRoute.getOrNull(it)?.name },
                rtk = rtk,
            )
        )
    }

    override suspend fun measurePoleGroundAtCurrentHover(poleTopAltRelativeM: Double?): Result<PoleGroundMeasurement> {
        // Perception must run for downward distances.
        perceptionMonitor.start()
        val samples = mutableListOf<Pair<Double, Double>>()
        // GROUND_SAMPLE_COUNT reads, GROUND_SAMPLE_INTERVAL_MS apart; only reads with both values
        // and a downward distance in the valid range count.
        repeat(PerceptionSafetyTuning.GROUND_SAMPLE_COUNT) {
            val altitude = readLocation()?.altitude
            val downward = perceptionMonitor.snapshot(altitude).downwardDistanceM
            if (altitude != null && downward != null &&
                downward in PerceptionSafetyTuning.DOWNWARD_MIN_VALID_M..PerceptionSafetyTuning.DOWNWARD_MAX_VALID_M
            ) samples += altitude to downward
            delay(PerceptionSafetyTuning.GROUND_SAMPLE_INTERVAL_MS)
        }
        // Without valid samples the single current altitude is used.
        val relativeAltitude = samples.map { it.first }.average().takeIf { samples.isNotEmpty() } ?: readLocation()?.altitude
        // Ground = altitude minus downward distance: 12.0 m and 11.5 m give 0.5 m.
        val grounds = samples.map { it.first - it.second }
        // Spread is highest minus lowest ground value.
        val spread = grounds.takeIf { it.isNotEmpty() }?.let { it.max() - it.min() }
        val agl = samples.map { it.second }.average().takeIf { samples.isNotEmpty() }
        val groundAlt = grounds.average().takeIf { grounds.isNotEmpty() }
        // Pole top 10.8 m with ground 0.5 m gives 10.3 m.
        val measuredLength = if (groundAlt != null && poleTopAltRelativeM != null) poleTopAltRelativeM - groundAlt else null
        // First failing check wins: too few samples, too much spread, unknown top, then length out
        // of range.
        val failure = when {
            samples.size < PerceptionSafetyTuning.GROUND_REQUIRED_VALID_SAMPLES ->
                "Derīgi AGL mērījumi ${samples.size}/${PerceptionSafetyTuning.GROUND_REQUIRED_VALID_SAMPLES}"
            spread != null && spread > PerceptionSafetyTuning.GROUND_MAX_SPREAD_M -> "AGL izkliede %.2f m".format(spread)
            measuredLength == null -> "Staba augšas augstums nav zināms"
            measuredLength !in PerceptionSafetyTuning.MIN_VALID_MEASURED_POLE_LENGTH_M..PerceptionSafetyTuning.MAX_VALID_MEASURED_POLE_LENGTH_M ->
                "Izmērītais garums %.2f m ārpus 8–15 m".format(measuredLength)
            else -> null
        }
        // Always succeeds; a failed check gives the fallback length with its reason.
        val measurement = PoleGroundMeasurement(
            droneRelativeAltitudeM = relativeAltitude,
            aglM = agl,
            groundAltRelativeM = groundAlt,
            poleTopAltRelativeM = poleTopAltRelativeM,
            measuredPoleLengthM = measuredLength,
            effectivePoleLengthM = if (failure == null) measuredLength!! else InspectionFlightTuning.FALLBACK_POLE_LENGTH_M,
            source = if (failure == null) PoleLengthMeasurementSource.DOWNWARD_AGL else PoleLengthMeasurementSource.FALLBACK_10M,
            validSampleCount = samples.size,
            sampleSpreadM = spread,
            reason = failure,
        )
        // Fallback results are stored as well.
        lastGroundMeasurement = measurement
        return Result.success(measurement)
    }

    // ---- AI-assisted flight ----------------------------------------------------------------

    override suspend fun prepareAiWireFollow(pole: Pole, transitAltitudeM: Double, expectedBearingDeg: Double): Result<Unit> =
        runCatching { aiWireFollowSetup(transitAltitudeM, expectedBearingDeg, pole).getOrThrow() }

    /**
     * Any exception becomes a failure.
     */
    override suspend fun prepareAiNadirCamera(): Result<Unit> = runCatching { prepareAiNadirCameraExt() }

    suspend fun aiWireFollowGimbalTask(): Result<Unit> = prepareAiWireFollowGimbal()

    suspend fun aiWireFollowCameraTask(): Result<Unit> = prepareAiWireFollowCamera()

    suspend fun adjustAiTransitAltitudeAndYaw(safeAltitudeM: Double, expectedBearingDeg: Double, poleId: String): Result<Unit> =
        runMotion {
            // Climb at the current spot, then turn to the expected bearing.
            enableAppControl().onFailure { return@runMotion Result.failure(it) }
            climbTo(safeAltitudeM, poleId).mapCatching {
                rotateAircraftYawTo(expectedBearingDeg, ApproximatePoleFlightTuning.HORIZONTAL_START_MAX_YAW_ERROR_DEG).getOrThrow()
            }
        }

    override suspend fun sendAiVelocityPulse(
        northVelocityMs: Double,
        eastVelocityMs: Double,
        verticalVelocityMs: Double,
        yawRateDegS: Double,
        seconds: Double,
        remainingDistanceM: Double,
        targetLabel: String?,
    ): Result<Unit> = runMotion {
        enableAppControl().onFailure { return@runMotion Result.failure(it) }
        // Pulse duration counted in wall time, holds included.
        val endAt = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < endAt) {
            // A hold returns at once without an operator prompt.
            val outcome = commandVelocity(
                northVelocityMs, eastVelocityMs, verticalVelocityMs, yawRateDegS,
                FlightSafetyContext.APPROACH_POLE, targetLabel ?: "AI", remainingDistanceM,
                holdWaitsForOperator = false,
            )
            if (outcome != FlightSafetyCommandOutcome.SENT) {
                return@runMotion Result.failure(IllegalStateException("AI impulss apturēts: $lastHoldReason"))
            }
            // DJI return-home or landing ends the pulse by exception.
            evaluateDjiSystemFlightOverride()?.let { throw FlightSafetyManualControlException(it) }
            delay(InspectionFlightTuning.INSPECTION_CONTROL_LOOP_INTERVAL_MS)
        }
        Result.success(Unit)
    }

    override suspend fun holdAiHover(): Result<Unit> {
        // Stops any pulse, sends one zero command, then starts the hover loop.
        motionJob?.cancel()
        sendHoverCommand()
        return startHoverHold()
    }

    // ---- AI video --------------------------------------------------------------------------

    override suspend fun startAiVideoCapture(): Result<AiVideoCameraStatus> = runCatching {
        // Video mode is set before recording starts; a failure skips recording.
        suspendCancellableCoroutine { cont ->
            keyManager.setValue(
                KeyTools.createKey(CameraKey.KeyCameraMode, ComponentIndexType.LEFT_OR_MAIN),
                CameraMode.VIDEO_NORMAL,
                SetAiVideoCameraValueCallback(cont, "Video mode"),
            )
        }.getOrThrow()
        performEmptyAction(CameraKey.KeyStartRecord, "Start record").getOrThrow()
        getAiVideoCameraStatus()
    }

    override suspend fun stopAiVideoCapture(): Result<AiVideoCameraStatus> = runCatching {
        // Recording stops before photo mode is restored.
        performEmptyAction(CameraKey.KeyStopRecord, "Stop record").getOrThrow()
        suspendCancellableCoroutine { cont ->
            keyManager.setValue(
                KeyTools.createKey(CameraKey.KeyCameraMode, ComponentIndexType.LEFT_OR_MAIN),
                CameraMode.PHOTO_NORMAL,
                SetAiVideoCameraValueCallback(cont, "Photo mode"),
            )
        }.getOrThrow()
        getAiVideoCameraStatus()
    }

    /**
     * Each field is read on its own and may be null.
     */
    override fun getAiVideoCameraStatus(): AiVideoCameraStatus = AiVideoCameraStatus(
        recording = readKey(CameraKey.KeyIsRecording) == true,
        recordingTimeSeconds = readKey(CameraKey.KeyRecordingTime),
        cameraMode = readKey(CameraKey.KeyCameraMode)?.name,
        cameraSource = readKey(CameraKey.KeyCameraVideoStreamSource)?.name,
        zoomRatio = readKey(CameraKey.KeyCameraZoomRatios),
    )

    // ---- Network RTK profile ---------------------------------------------------------------

    internal suspend fun saveAndStartRtkProfile(
        aircraftSerialNumber: String,
        userName: String,
        password: String,
        mountPoint: String,
    ): Result<RtkProfileSummary> {
        val profile = RtkNetworkProfile(userName = userName, password = password, mountPoint = mountPoint)
        // The profile is saved first; a save failure returns before anything is applied.
        val summary = rtkProfileStore.save(aircraftSerialNumber, profile).getOrElse { return Result.failure(it) }
        // On success the saved summary is returned.
        return DjiNetworkRtkRecovery.applyProfileAndRestart(profile).map { summary }
    }

    // The stored profile goes first; the running custom service is then stopped.
    internal suspend fun deleteRtkProfile(aircraftSerialNumber: String): Result<Unit> =
        rtkProfileStore.delete(aircraftSerialNumber).onSuccess { deleteRtkProfileAction() }

    // ---- flight dynamics diagnostics -------------------------------------------------------

    fun startFlightDynamicsDiagnostics(objectId: String): Result<FlightDynamicsDiagnostics.Status> =
        runCatching { flightDynamicsDiagnostics.start(objectId) }

    /**
     * runCatching turns file errors into failures.
     */
    fun stopFlightDynamicsDiagnostics(): Result<FlightDynamicsDiagnostics.Status> =
        runCatching { flightDynamicsDiagnostics.stop() }

    /**
     * No recorded session also becomes a failure here.
     */
    fun exportLatestFlightDynamicsDiagnostics(): Result<FlightDynamicsDiagnostics.ExportResult> =
        runCatching { flightDynamicsDiagnostics.exportLatest() }

    // ---- fast inspection test profile ------------------------------------------------------

    suspend fun setFastInspectionTestEnabled(enabled: Boolean): Result<FastInspectionTestStatus> {
        // Takes effect on the next speed and yaw calculation.
        fastInspectionTestEnabled = enabled
        return Result.success(fastInspectionTestStatus)
    }

    companion object {
        private const val TAG = "PoleGateway"
        private const val TAKEOFF_HOVER_ALTITUDE_M = 2.0
        private const val VERTICAL_GAIN = 1.0
        private const val MAX_VERTICAL_SPEED_MS = 3.0
        private const val MANUAL_VIEW_ZOOM = 1.10
        private const val MAX_MANUAL_ZOOM = 7.0
        private const val WAYPOINT_MISSION_NAME = "pole_inspection"

        /**
         * 190 gives -170 and -190 gives 170.
         */
        private fun wrapDeg(deg: Double): Double = ((deg + 540.0) % 360.0) - 180.0

        /**
         * Null when either deviation is missing.
         */
        private fun rtkAccuracy(stdLat: Double?, stdLon: Double?): Double? =
            if (stdLat == null || stdLon == null) null else hypot(stdLat, stdLon)

        /**
         * Unknown and null solutions map to NONE.
         */
        private fun RTKPositioningSolution?.toRtkStatus(): RtkStatus = when (this) {
            RTKPositioningSolution.FIXED_POINT -> RtkStatus.FIX
            RTKPositioningSolution.FLOAT -> RtkStatus.FLOAT
            RTKPositioningSolution.SINGLE_POINT -> RtkStatus.SINGLE
            else -> RtkStatus.NONE
        }
    }
}

/**
 * Forwards to the gateway's focusJob.
 */
internal suspend fun runFocusJob(
    reuseAfMemory: Boolean,
    inspectionStatePrefix: String,
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams,
): Result<Unit> = gateway.focusJob(reuseAfMemory, inspectionStatePrefix, cachedCameraSetup, tuning)

/**
 * Forwards to runExposureWithTimeout.
 */
internal suspend fun runExposureJob(
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    inspectionStatePrefix: String,
    tuning: InspectionFlightParams,
): Boolean = gateway.runExposureWithTimeout(cachedCameraSetup, inspectionStatePrefix, tuning)

/**
 * Forwards to exposureCompleted.
 */
internal suspend fun runExposureCompleted(
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    inspectionStatePrefix: String,
    tuning: InspectionFlightParams,
): Boolean = gateway.exposureCompleted(cachedCameraSetup, inspectionStatePrefix, tuning)

/**
 * Forwards to retryResult.
 */
internal suspend fun runRetryResult(
    gateway: DjiMsdkGateway,
    cachedCameraSetup: DjiMsdkGateway.InspectionCameraSetup,
    tuning: InspectionFlightParams,
    inspectionStatePrefix: String,
): Result<Unit> = gateway.retryResult(cachedCameraSetup, tuning, inspectionStatePrefix)
