/*
 * A transparent overlay View that draws a camera reticle and flight telemetry text on top of a
 * preview. Each public setter only stores its value in a private field and calls invalidate(), so
 * onDraw repaints from the latest stored state; as with any Android invalidate(), these setters
 * belong on the UI thread. onDraw chooses between two layouts: with cockpitMode set it hands off
 * to drawCockpitHud and returns, otherwise it draws the standard reticle with battery, speed,
 * home, pole and mission lines. The reticle colour in both layouts comes from three RNG flags, and
 * their setters keep auto-ready and target-range false while the measurement is not valid.
 */
package lv.sybevex.poleinspection.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.tan

class CameraReticleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The stroke colour set here is only a starting value, because onDraw and drawCockpitHud
     * reassign crossPaint.color on every frame.
     */
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.rgb(0, 255, 0)
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 26f
        color = Color.WHITE
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val rngPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(0, 255, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val batteryGreenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(0, 255, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val batteryRedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(255, 0, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val rngCriticalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 46f
        color = Color.rgb(255, 0, 0)
        isFakeBoldText = true
        setShadowLayer(5f, 2f, 2f, Color.BLACK)
    }

    /**
     * These 48 px bold paints draw the HOME line directly and also serve as templates that are
     * copied and resized for the pole and mission lines.
     */
    private val largeGreenPaint = largeTelemetryPaint(Color.rgb(0, 255, 0))
    private val largeYellowPaint = largeTelemetryPaint(Color.rgb(255, 210, 0))
    private val largeRedPaint = largeTelemetryPaint(Color.rgb(255, 0, 0))

    private val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 24f
        color = Color.WHITE
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val poleDistanceConfirmedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(0, 255, 0)
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val poleDistanceApproxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(255, 210, 0)
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val zoomPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 28f
        color = Color.WHITE
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val blackInfoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.BLACK
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.WHITE)
    }

    private val greenInfoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(0, 255, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val yellowInfoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(255, 210, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val redInfoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(255, 0, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val blueInfoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        color = Color.rgb(40, 155, 255)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val altitudeYellowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 36f
        color = Color.rgb(255, 210, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private val altitudeRedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 36f
        color = Color.rgb(255, 0, 0)
        isFakeBoldText = true
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    /**
     * These defaults are what gets drawn before any setter has been called, and any null telemetry
     * value is rendered as "nav" or "NAV".
     */
    private var statusText: String = "CAMERA PREVIEW"
    private var rngText: String = "RNG: nav"
    private var batteryPercent: Int? = null
    private var speedMs: Double? = null
    private var altitudeM: Double? = null
    private var rtkText: String? = null
    private var homeDistanceM: Double? = null
    private var targetDistanceM: Double? = null
    /**
     * This is the baseline y for the pole-distance line, and the mission/RNG-INSP line is drawn 45
     * px below it.
     */
    private var secondaryTelemetryTopPx: Float = 490f
    private var cameraZoomRatio: Double? = null
    private var cameraZoomSource: String = ""
    private var rngMeasurementValid: Boolean = false
    private var rngTargetRange: Boolean = false
    private var rngAutoReady: Boolean = false
    private var automaticMissionVisualActive: Boolean = false
    private var infoLines: List<String> = emptyList()
    private var cockpitMode: Boolean = false
    private var nadirOverlayVisible: Boolean = false
    private var cockpitLogVisible: Boolean = false

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    private fun largeTelemetryPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 48f
        this.color = color
        isFakeBoldText = true
        setShadowLayer(5f, 2f, 2f, Color.BLACK)
    }

    fun setInspectionRngDistance(distanceM: Double?) {
        inspectionRngDistanceM = distanceM
        invalidate()
    }

    private var inspectionRngDistanceM: Double? = null

    fun setCameraZoom(ratio: Double?, source: String?) {
        cameraZoomRatio = ratio
        cameraZoomSource = source ?: ""
        invalidate()
    }

    fun setInfoLines(lines: List<String>) {
        // Only the first eight lines are kept, and the cockpit log shows just the first five of
        // those.
        infoLines = lines.take(8)
        invalidate()
    }

    fun setBatteryPercent(percent: Int?) {
        batteryPercent = percent
        invalidate()
    }

    fun setFlightTelemetry(speedMs: Double?, altitudeM: Double?, rtk: String?, homeDistanceM: Double?, targetDistanceM: Double?) {
        this.speedMs = speedMs
        this.altitudeM = altitudeM
        this.rtkText = rtk
        this.homeDistanceM = homeDistanceM
        this.targetDistanceM = targetDistanceM
        invalidate()
    }

    /**
     * This writes the same field as the targetDistanceM argument of setFlightTelemetry, so
     * whichever of the two runs last decides the displayed pole distance.
     */
    fun setPoleDistance(distanceM: Double?) {
        targetDistanceM = distanceM
        invalidate()
    }

    private var missionTargetLabel: String? = null
    private var missionTargetDistanceM: Double? = null

    fun setMissionTarget(label: String?, distanceM: Double?) {
        missionTargetLabel = label
        missionTargetDistanceM = distanceM
        invalidate()
    }

    fun setSecondaryTelemetryTopPx(topPx: Float) {
        // The 190 px floor keeps the pole line below the HOME line at baseline 162; for example, a
        // request of 120 is stored as 190.
        secondaryTelemetryTopPx = topPx.coerceAtLeast(190f)
        invalidate()
    }

    fun setCockpitMode(enabled: Boolean) {
        cockpitMode = enabled
        invalidate()
    }

    fun setNadirOverlayVisible(visible: Boolean) {
        nadirOverlayVisible = visible
        invalidate()
    }

    fun setCockpitLogVisible(visible: Boolean) {
        cockpitLogVisible = visible
        invalidate()
    }

    fun setStatus(text: String) {
        statusText = text
        invalidate()
    }

    fun setRngText(text: String?) {
        rngText = text ?: "RNG: nav"
        invalidate()
    }

    /**
     * Setting this to false also clears target-range and auto-ready. Setting it back to true does
     * not restore them, so callers must send valid first and then range and ready.
     */
    fun setRngMeasurementValid(valid: Boolean) {
        rngMeasurementValid = valid
        if (!valid) {
            rngTargetRange = false
            rngAutoReady = false
        }
        invalidate()
    }

    fun setRngTargetRange(inRange: Boolean) {
        // A true range is stored only while the measurement is valid, and losing range also drops
        // auto-ready.
        rngTargetRange = inRange && rngMeasurementValid
        if (!rngTargetRange) rngAutoReady = false
        invalidate()
    }

    fun setRngAutoReady(ready: Boolean) {
        // Auto-ready is gated only on measurement validity and not on target range, so it can be
        // true while rngTargetRange is false.
        rngAutoReady = ready && rngMeasurementValid
        invalidate()
    }

    fun setAutomaticMissionVisualActive(active: Boolean) {
        automaticMissionVisualActive = active
        invalidate()
    }

    // Mērķa ietvars telpiskam orientieram: stabs 0.30 m diametrā, 2 m attālumā,
    // ietverts ar drošības rādiusu.
    private fun cockpitTargetRadiusPx(): Float {
        // The width is floored at 1 so a view that has not been laid out yet does not divide by
        // zero; the 44 px minimum then applies.
        val width = width.toDouble().coerceAtLeast(1.0)
        val fovRad = Math.toRadians(WIDE_HORIZONTAL_FOV_DEG)
        // Worked example: half of the 71.53 degree FOV has a tangent of about 0.72, so the frame
        // is about 2.88 m wide at 2 m. A 1080 px view then gives about 375 px/m, and the radius is
        // 0.30 × 375 × 1.15 / 2 ≈ 64.7 px.
        val frameWidthAt2m = 2.0 * TARGET_REFERENCE_DISTANCE_M * tan(fovRad / 2.0)
        val pxPerMeter = width / frameWidthAt2m
        val radius = (TARGET_POLE_DIAMETER_M * pxPerMeter) * TARGET_VISUAL_MARGIN / 2.0
        return radius.toFloat().coerceAtLeast(44f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f

        if (cockpitMode) {
            drawCockpitHud(canvas)
            return
        }

        // The priority order is blue (mission active or auto-ready), then yellow (in range), then
        // green (valid), then red (no valid measurement).
        crossPaint.color = when {
            automaticMissionVisualActive || rngAutoReady -> Color.rgb(40, 155, 255)
            rngTargetRange -> Color.rgb(255, 210, 0)
            rngMeasurementValid -> Color.rgb(0, 255, 0)
            else -> Color.rgb(255, 0, 0)
        }

        // Each arm runs from 12 to 45 px out from the centre, which leaves a gap that the 8 px
        // inner circle sits inside, while the 38 px circle crosses the arms.
        canvas.drawLine(cx - 45f, cy, cx - 12f, cy, crossPaint)
        canvas.drawLine(cx + 12f, cy, cx + 45f, cy, crossPaint)
        canvas.drawLine(cx, cy - 45f, cx, cy - 12f, crossPaint)
        canvas.drawLine(cx, cy + 12f, cx, cy + 45f, crossPaint)

        canvas.drawCircle(cx, cy, 8f, crossPaint)
        canvas.drawCircle(cx, cy, 38f, crossPaint)

        val altitudeText = altitudeM?.let { val value = "%.2f".format(it); "ALT: $value m" } ?: "ALT: nav"
        // Altitude is red when it is unknown or below 12 m, so 11.99 is drawn red and 12.00
        // yellow.
        val altitudePaint = when {
            altitudeM == null -> altitudeRedPaint
            altitudeM!! < 12.0 -> altitudeRedPaint
            else -> altitudeYellowPaint
        }
        // The altitude paint is left-aligned, so half of the measured width is subtracted to
        // centre the text on cx.
        canvas.drawText(altitudeText, cx - altitudePaint.measureText(altitudeText) / 2f, cy - 76f, altitudePaint)
        canvas.drawText(statusText, 20f, 38f, textPaint)

        // The source string is checked first, and WIDE before ZOOM, so a source containing either
        // word overrides the ratio. Without one, a ratio of 1.10 shows WIDE and 1.20 shows ZOOM.
        val jointLabel = when {
            cameraZoomSource.contains("WIDE", ignoreCase = true) -> "WIDE"
            cameraZoomSource.contains("ZOOM", ignoreCase = true) -> "ZOOM"
            cameraZoomRatio != null && cameraZoomRatio!! <= 1.10 -> "WIDE"
            cameraZoomRatio == null -> "NAV"
            else -> "ZOOM"
        }
        val jointValue = cameraZoomRatio?.let { val value = "%.1f".format(it); "${value}x" } ?: "nav"
        val zoomText = "KAMERA: $jointLabel | ZOOM: $jointValue"
        if (!cockpitMode) {
            canvas.drawText(zoomText, cx, 76f, zoomPaint)
        }
        canvas.drawText(rngText, cx - rngPaint.measureText(rngText) / 2f, cy + 78f, rngPaint)

        val batteryText = batteryPercent?.let { "BATT: $it%" } ?: "BATT: nav"

        if (infoLines.isNotEmpty()) {
            // The block is anchored to the bottom edge. With three lines, blockHeight is 90, so
            // the baselines fall at height-68, height-40 and height-12.
            val blockHeight = infoLines.size * 28f + 6f
            val top = height - blockHeight + 22f
            infoLines.forEachIndexed { index, line ->
                canvas.drawText(line, 6f, top + index * 28f, infoPaint)
            }
        }

        // An unknown battery level is treated as 100 and drawn green; 19% is drawn red and 20%
        // green.
        canvas.drawText(batteryText, 20f, 78f, if ((batteryPercent ?: 100) < 20) batteryRedPaint else batteryGreenPaint)

        val speedText = speedMs?.let { val value = "%.1f".format(it); "SPEED: $value m/s" } ?: "SPEED: nav"
        canvas.drawText(speedText, 20f, 114f, greenInfoPaint)

        val homeText = homeDistanceM?.let { val value = "%.0f".format(it); "HOME: $value m" } ?: "HOME: nav"
        // Home distance is green up to 500 m, yellow up to 1000 m, and red beyond that or when
        // unknown.
        val homePaint = when {
            homeDistanceM == null -> largeRedPaint
            homeDistanceM!! <= 500.0 -> largeGreenPaint
            homeDistanceM!! <= 1000.0 -> largeYellowPaint
            else -> largeRedPaint
        }
        canvas.drawText(homeText, 20f, 162f, homePaint)

        val targetText = targetDistanceM?.let { val value = "%.1f".format(it); "LĪDZ STABAM: $value m" } ?: "LĪDZ STABAM: nav"
        val targetPaintBase = when {
            targetDistanceM == null -> largeRedPaint
            targetDistanceM!! <= 1500.0 -> largeGreenPaint
            else -> largeRedPaint
        }
        // The paint is copied so that shrinking it does not resize the shared large paint. The
        // size steps down by 2 px from 38 until the text fits in 300 px or reaches 28, and at 28
        // it may still overflow.
        val targetPaint = Paint(targetPaintBase).apply { textSize = 38f }
        while (targetPaint.measureText(targetText) > 300f && targetPaint.textSize > 28f) {
            targetPaint.textSize -= 2f
        }
        canvas.drawText(targetText, 20f, secondaryTelemetryTopPx, targetPaint)

        // The mission code is the label's text before its first space, so "P12 north" gives "P12",
        // a label with no space is used whole, and a blank result counts as no code.
        val missionCode = missionTargetLabel
            ?.substringBefore(" ")
            ?.takeIf { it.isNotBlank() }
        val missionDistance = missionTargetDistanceM
        // There are three possible forms: code with distance, code alone, or "nav" when there is
        // no usable code, even if a distance is set.
        val missionText = if (missionCode != null && missionDistance != null) {
            val value = "%.1f".format(missionDistance)
            "MISIJAS PUNKTS: $missionCode · $value m"
        } else {
            missionCode?.let { "MISIJAS PUNKTS: $it" } ?: "MISIJAS PUNKTS: nav"
        }
        val rngInspText = inspectionRngDistanceM?.let {
            val value = "%.2f".format(it)
            "RNG-INSP: $value m"
        } ?: "RNG-INSP: nav"
        val telemetryLine3 = "$missionText | $rngInspText"
        // This line always starts from the red template at 34 px and shrinks by 2 px down to at
        // most 22 px until it fits in 560 px.
        val telemetryLine3Paint = Paint(largeRedPaint).apply { textSize = 34f }
        while (telemetryLine3Paint.measureText(telemetryLine3) > 560f && telemetryLine3Paint.textSize > 22f) {
            telemetryLine3Paint.textSize -= 2f
        }
        canvas.drawText(telemetryLine3, 20f, secondaryTelemetryTopPx + 45f, telemetryLine3Paint)
    }

    /**
     * The reticle and its labels appear only while the nadir overlay is visible, the zoom label is
     * always drawn, and the status/log text appears only while the cockpit log is visible.
     */
    private fun drawCockpitHud(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f

        if (nadirOverlayVisible) {
            // The priority matches the standard layout, but the green and red shades differ here.
            crossPaint.color = when {
                automaticMissionVisualActive || rngAutoReady -> Color.rgb(40, 155, 255)
                rngTargetRange -> Color.rgb(255, 210, 0)
                rngMeasurementValid -> Color.rgb(0, 255, 120)
                else -> Color.rgb(255, 70, 60)
            }
            // The inner gap is 20% of the target radius with a 14 px floor, and the arms reach 12
            // px past the circle. At a radius of 64.7 this gives a gap of 14, an outer reach of
            // 76.7 and a dot of 7.
            val crossCenterR = cockpitTargetRadiusPx().let { targetR -> max(14f, targetR * 0.20f) }
            val crossOuterR = cockpitTargetRadiusPx() + 12f
            val targetR = cockpitTargetRadiusPx()
            val dotR = max(7f, targetR * 0.09f)
            canvas.drawLine(cx - crossOuterR, cy, cx - crossCenterR, cy, crossPaint)
            canvas.drawLine(cx + crossCenterR, cy, cx + crossOuterR, cy, crossPaint)
            canvas.drawLine(cx, cy - crossOuterR, cx, cy - crossCenterR, crossPaint)
            canvas.drawLine(cx, cy + crossCenterR, cx, cy + crossOuterR, crossPaint)
            canvas.drawCircle(cx, cy, dotR, crossPaint)
            canvas.drawCircle(cx, cy, targetR, crossPaint)

            val missionCode = missionTargetLabel?.substringBefore(" ")?.takeIf { it.isNotBlank() }
            val missionDistance = missionTargetDistanceM
            val missionText = if (missionCode != null && missionDistance != null) {
                "MISIJAS PUNKTS $missionCode: ${"%.1f".format(missionDistance)} m"
            } else {
                missionCode?.let { "MISIJAS PUNKTS $it" } ?: "MISIJAS PUNKTS: NAV"
            }
            val missionPaint = Paint(redInfoPaint).apply {
                textSize = 27f
                textAlign = Paint.Align.CENTER
            }
            val lineTop = cy - targetR
            canvas.drawText(missionText, cx, lineTop - 54f, missionPaint)

            // Altitude shows one decimal here instead of two but uses the same 12 m red threshold.
            val altitudeText = altitudeM?.let { "ALT ${"%.1f".format(it)} m" } ?: "ALT NAV"
            val altitudePaint = when {
                altitudeM == null -> altitudeRedPaint
                altitudeM!! < 12.0 -> altitudeRedPaint
                else -> altitudeYellowPaint
            }
            canvas.drawText(altitudeText, cx - altitudePaint.measureText(altitudeText) / 2f, lineTop - 18f, altitudePaint)

            // Unlike the cross colour, this choice ignores automaticMissionVisualActive, so the
            // RNG text can be green while the cross is blue.
            val rngPaint = when {
                rngAutoReady -> blueInfoPaint
                rngTargetRange -> yellowInfoPaint
                rngMeasurementValid -> greenInfoPaint
                else -> redInfoPaint
            }
            // The RNG text baseline sits 64 px below the bottom of the circle, and RNG-INSP sits a
            // further 58 px below that.
            canvas.drawText(rngText, cx, cy + cockpitTargetRadiusPx() + 64f, Paint(rngPaint).apply {
                textSize = 60f
                textAlign = Paint.Align.CENTER
            })
            // An unknown distance falls back to 999 and is drawn red; 5.00 m is drawn green and
            // 5.01 m red.
            val rngInspPaint = if ((inspectionRngDistanceM ?: 999.0) <= 5.0) {
                Paint(greenInfoPaint).apply { textSize = 42f; textAlign = Paint.Align.CENTER }
            } else {
                Paint(redInfoPaint).apply { textSize = 42f; textAlign = Paint.Align.CENTER }
            }
            val rngInspText = inspectionRngDistanceM?.let { "RNG-INSP: ${"%.2f".format(it)} m" } ?: "RNG-INSP: NAV"
            canvas.drawText(rngInspText, cx, cy + cockpitTargetRadiusPx() + 64f + 58f, rngInspPaint)
        }

        val jointLabel = when {
            cameraZoomSource.contains("WIDE", ignoreCase = true) -> "WIDE"
            cameraZoomSource.contains("ZOOM", ignoreCase = true) -> "ZOOM"
            cameraZoomRatio != null && cameraZoomRatio!! <= 1.10 -> "WIDE"
            cameraZoomRatio == null -> "NAV"
            else -> "ZOOM"
        }
        val jointValue = cameraZoomRatio?.let { "${"%.1f".format(it)}x" } ?: "nav"
        canvas.drawText("$jointLabel  $jointValue", cx, 116f, zoomPaint)

        if (cockpitLogVisible) {
            // The status line and the log lines use copied paints at a smaller size, so the shared
            // paints used by the standard layout keep their sizes.
            canvas.drawText(statusText, 18f, 88f, Paint(textPaint).apply { textSize = 18f; textAlign = Paint.Align.LEFT })
            if (infoLines.isNotEmpty()) {
                val paint = Paint(infoPaint).apply { textSize = 17f }
                infoLines.take(5).forEachIndexed { index, line ->
                    canvas.drawText(line, 14f, 117f + index * 20f, paint)
                }
            }
        }
    }
    /**
     * These values feed only cockpitTargetRadiusPx, and changing the FOV or margin resizes the
     * cockpit reticle and shifts every label placed relative to it.
     */
    private companion object {
        const val TARGET_POLE_DIAMETER_M = 0.30
        const val TARGET_REFERENCE_DISTANCE_M = 2.0
        const val TARGET_VISUAL_MARGIN = 1.15
        const val WIDE_HORIZONTAL_FOV_DEG = 71.53216490394722
    }
}
