/*
 * Loads an ONNX instance-segmentation model from the app assets once, then for each frame turns a
 * letterboxed square RGB byte buffer into a planar float tensor and runs the session. Decoding
 * reads two outputs: a channel-major detection table and a stack of mask prototype planes. Anchors
 * are kept by best class score, passed through per-class suppression and capped, and each
 * survivor's mask is formed from its coefficients times the prototypes. Each mask is blended into
 * one shared overlay bitmap and reduced to a centroid, area and principal-axis angle in
 * source-image coordinates. The input and output buffers are instance fields reused on every call,
 * so overlapping analyse calls on one instance would share them; close releases the session and
 * then its options.
 */
package lv.sybevex.poleinspection.perception

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/** Persistent ONNX Runtime session for the WIDE Student instance-segmentation model. */
class OnnxWideSegmenter(
    context: Context,
    private val inputSize: Int = MODEL_INPUT_SIZE,
) : AutoCloseable {
    /**
     * getEnvironment returns the process-wide ONNX Runtime environment; close releases only the
     * session and options, not this environment.
     */
    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Two intra-op threads, one inter-op thread and full graph optimisation; the options object is
     * closed in close after the session that was built from it.
     */
    private val sessionOptions: OrtSession.SessionOptions = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(2)
        setInterOpNumThreads(1)
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
    }

    /**
     * Holds one 1x3xNxN float image, e.g. 640*640*3*4 = 4,915,200 bytes, overwritten by fillInput
     * on every frame.
     */
    private val inputBuffer: FloatBuffer = ByteBuffer
        .allocateDirect(inputSize * inputSize * 3 * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    // Output buffers reused across frames.
    private val detectionRaw = FloatArray(DETECTION_CHANNELS * DETECTION_COUNT)
    /**
     * With the constants this is 32*160*160 = 819,200 floats, and detectionRaw holds 41*8,400 =
     * 344,400; analyse fills them with bulk get, which throws if a model output holds fewer floats
     * than these sizes.
     */
    private val prototypeRaw = FloatArray(MASK_CHANNELS * MASK_WIDTH * MASK_HEIGHT)
    private val session: OrtSession

    /**
     * The size check runs before the model is read, and the name checks make an incompatible model
     * fail at construction rather than on the first frame; analyse itself still reads outputs by
     * position, not by name.
     */
    init {
        require(inputSize == MODEL_INPUT_SIZE) { "Unsupported WIDE input size $inputSize" }
        val modelBytes = context.assets.open(MODEL_ASSET_PATH).use { it.readBytes() }
        session = environment.createSession(modelBytes, sessionOptions)
        require(INPUT_NAME in session.inputNames) { "WIDE ONNX input '$INPUT_NAME' not found: ${session.inputNames}" }
        require(OUTPUT_DETECTIONS in session.outputNames) { "WIDE ONNX output '$OUTPUT_DETECTIONS' not found: ${session.outputNames}" }
        require(OUTPUT_PROTOTYPES in session.outputNames) { "WIDE ONNX output '$OUTPUT_PROTOTYPES' not found: ${session.outputNames}" }
    }

    /**
     * Requires a frame prepared at the model size with an interleaved RGB buffer of exactly N*N*3
     * bytes; both checks throw IllegalArgumentException before any buffer is touched.
     */
    fun analyse(frame: WideAiPreparedFrame): WideAiInferenceResult {
        require(frame.inputSize == inputSize) {
            "Frame input ${frame.inputSize} does not match model $inputSize"
        }
        require(frame.rgb.size == inputSize * inputSize * 3) {
            "RGB buffer ${frame.rgb.size} does not match ${inputSize * inputSize * 3}"
        }
        // The elapsed time is taken when decode's arguments are evaluated, so it covers input
        // filling and inference but not decoding.
        val startedAt = SystemClock.elapsedRealtime()
        fillInput(frame.rgb)
        val shape = longArrayOf(1, 3, inputSize.toLong(), inputSize.toLong())

        // Both use blocks close the input tensor and the result set once decode has copied what it
        // needs into the reused arrays.
        return OnnxTensor.createTensor(environment, inputBuffer, shape).use { inputTensor ->
            session.run(mapOf(INPUT_NAME to inputTensor)).use { result ->
                require(result.size() >= 2) { "WIDE ONNX atgrieza tikai ${result.size()} izejas" }
                // Relies on output order: index 0 must be the detection table and index 1 the
                // prototypes.
                val detections = result[0] as OnnxTensor
                val prototypes = result[1] as OnnxTensor
                val detectionBuffer = detections.floatBuffer
                // Rewinding makes the bulk copy start at the first float whatever the buffer's
                // current position.
                detectionBuffer.rewind()
                detectionBuffer.get(detectionRaw)
                val prototypeBuffer = prototypes.floatBuffer
                prototypeBuffer.rewind()
                prototypeBuffer.get(prototypeRaw)
                decode(
                    frame = frame,
                    detectionRaw = detectionRaw,
                    prototypeRaw = prototypeRaw,
                    processingTimeMs = SystemClock.elapsedRealtime() - startedAt,
                )
            }
        }
    }

    override fun close() {
        session.close()
        sessionOptions.close()
    }

    /**
     * Converts interleaved RGB bytes to planar channel order scaled to 0..1; the 0xFF mask undoes
     * Kotlin's signed bytes, so byte -1 becomes 255 and then 1.0, and the green value of pixel 0
     * lands at offset pixelCount.
     */
    private fun fillInput(rgb: ByteArray) {
        inputBuffer.clear()
        val pixelCount = inputSize * inputSize
        repeat(3) { channel ->
            for (pixel in 0 until pixelCount) {
                inputBuffer.put((rgb[pixel * 3 + channel].toInt() and 0xFF) / 255f)
            }
        }
        // Resets the position to zero so the tensor sees the whole image rather than an empty
        // remainder.
        inputBuffer.rewind()
    }

    /**
     * Turns the raw output arrays into the frame result; every step reads the shared arrays,
     * writes nothing back to them and allocates its own per-call lists and overlay.
     */
    private fun decode(
        frame: WideAiPreparedFrame,
        detectionRaw: FloatArray,
        prototypeRaw: FloatArray,
        processingTimeMs: Long,
    ): WideAiInferenceResult {
        val candidates = ArrayList<Candidate>(256)
        // Values are channel-major: channel c of anchor i sits at c*DETECTION_COUNT+i, with box
        // channels first, then class scores, then mask coefficients.
        for (index in 0 until DETECTION_COUNT) {
            var bestClass = -1
            // Starting at zero means an anchor with no positive class score keeps bestClass at -1
            // and is skipped; equal scores keep the lower class index.
            var bestScore = 0f
            for (classIndex in 0 until CLASS_COUNT) {
                val score = detectionRaw[(BOX_CHANNELS + classIndex) * DETECTION_COUNT + index]
                if (score > bestScore) {
                    bestScore = score
                    bestClass = classIndex
                }
            }
            if (bestClass < 0 || bestScore < CONFIDENCE_THRESHOLD) continue

            var centerX = detectionRaw[index]
            var centerY = detectionRaw[DETECTION_COUNT + index]
            var width = detectionRaw[2 * DETECTION_COUNT + index]
            var height = detectionRaw[3 * DETECTION_COUNT + index]
            val maxCoordinate = max(max(centerX, centerY), max(width, height))
            // When all four box values are at most 2 they are taken as fractions of the input and
            // scaled, e.g. a centre of 0.5 becomes 320 at size 640.
            if (maxCoordinate <= 2f) {
                centerX *= inputSize
                centerY *= inputSize
                width *= inputSize
                height *= inputSize
            }
            // Edges are clamped to the input square, so a box hanging over the border is cut
            // rather than dropped.
            val left = (centerX - width / 2f).coerceIn(0f, inputSize.toFloat())
            val top = (centerY - height / 2f).coerceIn(0f, inputSize.toFloat())
            val right = (centerX + width / 2f).coerceIn(0f, inputSize.toFloat())
            val bottom = (centerY + height / 2f).coerceIn(0f, inputSize.toFloat())
            // Drops boxes narrower or shorter than two input pixels after clamping.
            if (right - left < 2f || bottom - top < 2f) continue

            // Copies this anchor's coefficient channels, indices 9 to 40 with the current
            // constants, into an array owned by the candidate.
            val coefficients = FloatArray(MASK_CHANNELS) { channel ->
                detectionRaw[(BOX_CHANNELS + CLASS_COUNT + channel) * DETECTION_COUNT + index]
            }
            candidates += Candidate(
                classId = bestClass,
                confidence = bestScore,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                maskCoefficients = coefficients,
            )
        }

        // Suppression returns up to NMS_PRE_LIMIT candidates by descending confidence, the
        // strongest MAX_DETECTIONS are kept, and the re-sort orders them by draw priority and then
        // ascending confidence so later, higher-priority masks blend over earlier ones.
        val selected = classAwareNms(candidates)
            .take(MAX_DETECTIONS)
            .sortedWith(compareBy<Candidate> { classDrawPriority(it.classId) }.thenBy { it.confidence })
        // Zero means an untouched, fully transparent pixel; blendArgb treats it specially.
        val mergedOverlay = IntArray(MASK_WIDTH * MASK_HEIGHT)
        val detections = ArrayList<WideAiDetection>(selected.size)
        var bestRouteWire: Candidate? = null
        var bestPole: Candidate? = null
        var routeGeometry: MaskGeometry? = null
        var poleGeometry: MaskGeometry? = null

        for (candidate in selected) {
            // Class ids that WideAiClass.fromId does not map produce no detection and no overlay
            // pixels.
            val aiClass = WideAiClass.fromId(candidate.classId) ?: continue
            val geometry = buildMaskGeometry(
                candidate = candidate,
                prototypeRaw = prototypeRaw,
                frame = frame,
                overlayPixels = mergedOverlay,
                overlayColor = colorFor(aiClass),
            )
            // Box edges are mapped back to normalized source coordinates; min and max keep left
            // before right and top before bottom after clamping.
            val sourceLeft = sourceXNormalized(candidate.left, frame)
            val sourceTop = sourceYNormalized(candidate.top, frame)
            val sourceRight = sourceXNormalized(candidate.right, frame)
            val sourceBottom = sourceYNormalized(candidate.bottom, frame)
            detections += WideAiDetection(
                aiClass = aiClass,
                confidence = candidate.confidence,
                leftNormalized = min(sourceLeft, sourceRight),
                topNormalized = min(sourceTop, sourceBottom),
                rightNormalized = max(sourceLeft, sourceRight),
                bottomNormalized = max(sourceTop, sourceBottom),
                centerXNormalized = geometry?.centerXNormalized
                    ?: sourceXNormalized((candidate.left + candidate.right) / 2f, frame),
                centerYNormalized = geometry?.centerYNormalized
                    ?: sourceYNormalized((candidate.top + candidate.bottom) / 2f, frame),
                maskAreaRatio = geometry?.maskAreaRatio ?: 0f,
            )
            // Because candidates arrive in ascending confidence within a class, the strict
            // comparison keeps the first of equally confident ones.
            if (aiClass == WideAiClass.ROUTE_WIRE_TO_TARGET &&
                (bestRouteWire == null || candidate.confidence > bestRouteWire.confidence)
            ) {
                bestRouteWire = candidate
                routeGeometry = geometry
            }
            if (aiClass == WideAiClass.TARGET_POLE &&
                (bestPole == null || candidate.confidence > bestPole.confidence)
            ) {
                bestPole = candidate
                poleGeometry = geometry
            }
        }

        // Every enum entry gets a summary, so absent classes appear with count 0 and best
        // confidence 0.
        val countsByClass = LinkedHashMap<WideAiClass, WideAiClassSummary>(16)
        for (aiClass in WideAiClass.entries) {
            val classDetections = detections.filter { it.aiClass == aiClass }
            countsByClass[aiClass] = WideAiClassSummary(
                count = classDetections.size,
                bestConfidence = classDetections.maxOfOrNull { it.confidence } ?: 0f,
            )
        }
        // The bitmap is created whenever there is at least one detection, even if no mask pixel
        // passed and the overlay is all zero.
        val overlayBitmap = if (detections.isNotEmpty()) {
            Bitmap.createBitmap(mergedOverlay, MASK_WIDTH, MASK_HEIGHT, Bitmap.Config.ARGB_8888)
        } else {
            null
        }
        // Detections are returned strongest first, independent of the draw order used for the
        // overlay.
        return WideAiInferenceResult(
            timestampMs = frame.timestampMs,
            sourceWidth = frame.sourceWidth,
            sourceHeight = frame.sourceHeight,
            inputSize = frame.inputSize,
            letterboxScale = frame.letterboxScale,
            letterboxPadX = frame.letterboxPadX,
            letterboxPadY = frame.letterboxPadY,
            detections = detections.sortedByDescending { it.confidence },
            classSummaries = countsByClass,
            maskBitmap = overlayBitmap,
            routeWireAngleDeg = routeGeometry?.angleDeg,
            routeWireCenterXNormalized = routeGeometry?.centerXNormalized,
            targetPoleCenterXNormalized = poleGeometry?.centerXNormalized,
            targetPoleCenterYNormalized = poleGeometry?.centerYNormalized,
            targetPoleConfidence = bestPole?.confidence ?: 0f,
            processingTimeMs = processingTimeMs,
        )
    }

    /**
     * Scans only the mask cells under the box: with a 160-cell grid and a 640 input the scale is
     * 0.25, so a box from (100,200) to (300,400) covers columns 25 to 74 and rows 50 to 99. The
     * coerce calls guarantee at least one column and row.
     */
    private fun buildMaskGeometry(
        candidate: Candidate,
        prototypeRaw: FloatArray,
        frame: WideAiPreparedFrame,
        overlayPixels: IntArray,
        overlayColor: Int,
    ): MaskGeometry? {
        val scaleX = MASK_WIDTH.toFloat() / inputSize
        val scaleY = MASK_HEIGHT.toFloat() / inputSize
        val startX = (candidate.left * scaleX).toInt().coerceIn(0, MASK_WIDTH - 1)
        val startY = (candidate.top * scaleY).toInt().coerceIn(0, MASK_HEIGHT - 1)
        val endX = (candidate.right * scaleX).toInt().coerceIn(startX + 1, MASK_WIDTH)
        val endY = (candidate.bottom * scaleY).toInt().coerceIn(startY + 1, MASK_HEIGHT)

        var count = 0
        var sumX = 0.0
        var sumY = 0.0
        var sumXX = 0.0
        var sumYY = 0.0
        var sumXY = 0.0
        for (y in startY until endY) {
            for (x in startX until endX) {
                val maskPixel = y * MASK_WIDTH + x
                var dot = 0f
                for (channel in 0 until MASK_CHANNELS) {
                    // Each pixel's mask logit is the dot product of the candidate's coefficients
                    // with the prototype values at that cell.
                    dot += candidate.maskCoefficients[channel] * prototypeRaw[channel * MASK_WIDTH * MASK_HEIGHT + maskPixel]
                }
                // With a 0.5 threshold this keeps exactly the cells whose logit is at least zero.
                if (sigmoid(dot) < MASK_THRESHOLD) continue

                // Uses the cell centre in model pixels, e.g. column 0 maps to x = 2.0 at a 640
                // input.
                val modelX = (x + 0.5f) * inputSize / MASK_WIDTH.toFloat()
                val modelY = (y + 0.5f) * inputSize / MASK_HEIGHT.toFloat()
                // Undoing the letterbox lets cells in the padding, outside the source image, be
                // rejected below.
                val sourceX = (modelX - frame.letterboxPadX) / frame.letterboxScale
                val sourceY = (modelY - frame.letterboxPadY) / frame.letterboxScale
                if (sourceX < 0f || sourceY < 0f || sourceX >= frame.sourceWidth || sourceY >= frame.sourceHeight) continue

                count += 1
                sumX += sourceX
                sumY += sourceY
                sumXX += sourceX * sourceX
                sumYY += sourceY * sourceY
                sumXY += sourceX * sourceY
                // Only cells that fall inside the source image are painted, so the overlay never
                // colours the padding.
                overlayPixels[maskPixel] = blendArgb(overlayPixels[maskPixel], overlayColor)
            }
        }
        // A null result makes decode fall back to the box centre and a mask area of zero.
        if (count <= 0) return null
        val meanX = sumX / count
        val meanY = sumY / count
        // Population covariance of the kept source-pixel positions, computed from running sums.
        val covarianceXX = sumXX / count - meanX * meanX
        val covarianceYY = sumYY / count - meanY * meanY
        val covarianceXY = sumXY / count - meanX * meanY
        // Orientation of the principal axis in (-90, 90] degrees with y pointing down: a
        // horizontal strip gives 0, and points along y = x give atan2(2v, 0) = pi/2, halved to 45
        // degrees.
        val angleRad = 0.5 * atan2(2.0 * covarianceXY, covarianceXX - covarianceYY)
        return MaskGeometry(
            centerXNormalized = (meanX / frame.sourceWidth).toFloat().coerceIn(0f, 1f),
            centerYNormalized = (meanY / frame.sourceHeight).toFloat().coerceIn(0f, 1f),
            angleDeg = (angleRad * 180.0 / PI).toFloat(),
            maskAreaRatio = (count.toFloat() / (MASK_WIDTH * MASK_HEIGHT)).coerceIn(0f, 1f),
        )
    }

    /**
     * Greedy per-class suppression: in descending confidence, a candidate is dropped if a kept box
     * of the same class overlaps it by more than NMS_IOU, and scanning stops once NMS_PRE_LIMIT
     * are kept.
     */
    private fun classAwareNms(candidates: List<Candidate>): List<Candidate> {
        val selected = ArrayList<Candidate>()
        for (candidate in candidates.sortedByDescending { it.confidence }) {
            val sameClass = selected.any { it.classId == candidate.classId }
            val overlaps = sameClass && selected.any { chosen ->
                chosen.classId == candidate.classId && intersectionOverUnion(chosen, candidate) > NMS_IOU
            }
            if (overlaps) continue
            selected += candidate
            if (selected.size >= NMS_PRE_LIMIT) break
        }
        return selected
    }

    /**
     * Areas use max(0, ...) so inverted boxes count as empty, and a non-positive union yields 0
     * instead of dividing by zero.
     */
    private fun intersectionOverUnion(first: Candidate, second: Candidate): Float {
        val left = max(first.left, second.left)
        val top = max(first.top, second.top)
        val right = min(first.right, second.right)
        val bottom = min(first.bottom, second.bottom)
        val intersection = max(0f, right - left) * max(0f, bottom - top)
        val firstArea = max(0f, first.right - first.left) * max(0f, first.bottom - first.top)
        val secondArea = max(0f, second.right - second.left) * max(0f, second.bottom - second.top)
        val union = firstArea + secondArea - intersection
        return if (union <= 0f) 0f else intersection / union
    }

    /**
     * Removes padding, divides by the letterbox scale and source width, and clamps to 0..1; the Y
     * version mirrors this with height.
     */
    private fun sourceXNormalized(modelX: Float, frame: WideAiPreparedFrame): Float =
        ((modelX - frame.letterboxPadX) / frame.letterboxScale / frame.sourceWidth).coerceIn(0f, 1f)

    private fun sourceYNormalized(modelY: Float, frame: WideAiPreparedFrame): Float =
        ((modelY - frame.letterboxPadY) / frame.letterboxScale / frame.sourceHeight).coerceIn(0f, 1f)

    /**
     * Each branch passes only a non-positive argument to exp, so the exponential never exceeds 1.
     */
    private fun sigmoid(value: Float): Float =
        if (value >= 0f) {
            (1.0 / (1.0 + exp(-value.toDouble()))).toFloat()
        } else {
            val e = exp(value.toDouble())
            (e / (1.0 + e)).toFloat()
        }

    /**
     * Each class has its own translucent colour; the target pole uses the highest alpha, 142, and
     * other wires the lowest, 75.
     */
    private fun colorFor(aiClass: WideAiClass): Int =
        when (aiClass) {
            WideAiClass.ROUTE_WIRE_TO_TARGET -> Color.argb(118, 40, 230, 90)
            WideAiClass.ROUTE_WIRE_AFTER_TARGET -> Color.argb(105, 45, 190, 255)
            WideAiClass.TARGET_POLE -> Color.argb(142, 255, 45, 210)
            WideAiClass.OTHER_POLE -> Color.argb(95, 255, 155, 40)
            WideAiClass.OTHER_WIRE -> Color.argb(75, 190, 190, 190)
        }

    /**
     * Higher values are drawn later and so end up on top; unknown ids share the lowest priority.
     */
    private fun classDrawPriority(classId: Int): Int =
        when (classId) {
            WideAiClass.OTHER_WIRE.classId -> 0
            WideAiClass.OTHER_POLE.classId -> 1
            WideAiClass.ROUTE_WIRE_AFTER_TARGET.classId -> 2
            WideAiClass.ROUTE_WIRE_TO_TARGET.classId -> 3
            WideAiClass.TARGET_POLE.classId -> 4
            else -> 0
        }

    /**
     * Composites the foreground over the background with straight alpha; for example alpha 118
     * over 95 gives about 0.463 + 0.373 * 0.537 = 0.663, stored as 169.
     */
    private fun blendArgb(background: Int, foreground: Int): Int {
        if (background == 0) return foreground
        val fgAlpha = Color.alpha(foreground) / 255f
        val bgAlpha = Color.alpha(background) / 255f
        val outAlpha = fgAlpha + bgAlpha * (1f - fgAlpha)
        if (outAlpha <= 0f) return 0
        val red = blendChannel(fgAlpha, bgAlpha, outAlpha, Color.red(foreground), Color.red(background))
        val green = blendChannel(fgAlpha, bgAlpha, outAlpha, Color.green(foreground), Color.green(background))
        val blue = blendChannel(fgAlpha, bgAlpha, outAlpha, Color.blue(foreground), Color.blue(background))
        return Color.argb((outAlpha * 255f).toInt().coerceIn(0, 255), red, green, blue)
    }

    /**
     * Weights each colour by its contribution to the output alpha and divides by that alpha,
     * clamping to 0..255.
     */
    private fun blendChannel(fgAlpha: Float, bgAlpha: Float, outAlpha: Float, fg: Int, bg: Int): Int =
        ((fg * fgAlpha + bg * bgAlpha * (1f - fgAlpha)) / outAlpha).toInt().coerceIn(0, 255)

    /**
     * Box edges are in model-input pixels, clamped to the input square.
     */
    private data class Candidate(
        val classId: Int,
        val confidence: Float,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val maskCoefficients: FloatArray,
    )

    /**
     * Centres are normalized to the source image and the angle is in degrees.
     */
    private data class MaskGeometry(
        val centerXNormalized: Float,
        val centerYNormalized: Float,
        val angleDeg: Float,
        val maskAreaRatio: Float,
    )

    companion object {
        // Path inside the app's assets folder, opened in the constructor.
        const val MODEL_ASSET_PATH = "sybevex_ai/sybevex_powerline_guidance_640.onnx"
        const val MODEL_LABEL = "WIDE STUDENT 640"
        const val MODEL_INPUT_SIZE = 640

        private const val INPUT_NAME = "images"
        private const val OUTPUT_DETECTIONS = "output0"
        private const val OUTPUT_PROTOTYPES = "output1"
        private const val DETECTION_COUNT = 8_400
        private const val BOX_CHANNELS = 4
        private const val CLASS_COUNT = 5
        private const val MASK_CHANNELS = 32
        // With the constants this is 4 + 5 + 32 = 41 channels per anchor.
        private const val DETECTION_CHANNELS = BOX_CHANNELS + CLASS_COUNT + MASK_CHANNELS
        private const val MASK_WIDTH = 160
        private const val MASK_HEIGHT = 160
        // Applied after suppression, which itself stops at NMS_PRE_LIMIT, so at most 14 detections
        // reach the result.
        private const val MAX_DETECTIONS = 14
        private const val NMS_PRE_LIMIT = 40
        private const val CONFIDENCE_THRESHOLD = 0.25f
        private const val NMS_IOU = 0.45f
        private const val MASK_THRESHOLD = 0.50f
    }
}
