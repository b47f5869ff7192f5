/*
 * Estimates how far a scene is from the camera using two same-size frames, the second taken one
 * known baseline farther away. It finds the zoom factor that best maps the second frame onto the
 * first. estimate turns both luma planes into gradient magnitudes and scores every scale in the
 * companion grid with normalizedCorrelation. It rejects peaks at the grid edge, flat peaks and low
 * confidence before converting the winning scale into distances. Calls keep no state between them.
 */
package lv.sybevex.poleinspection.perception

class PhotogrammetricHeightEstimator {

    /**
     * Result of a successful estimate: distances are in metres, correlation is the peak score, and
     * confidence lies in 0..1.
     */
    data class Estimate(
        val scaleAfterToBefore: Double,
        val distanceBeforeM: Double,
        val distanceAfterM: Double,
        val correlation: Double,
        val peakMargin: Double,
        val confidence: Double,
    )

    fun estimate(
        before: PerceptionAnalysisFrame,
        after: PerceptionAnalysisFrame,
        baselineUpM: Double,
    ): Result<Estimate> {
        /**
         * Both frames are indexed with the same width, so differing sizes would misalign every
         * sample.
         */
        if (before.width != after.width || before.height != after.height) {
            return Result.failure(IllegalArgumentException("Fotogrammetrijas kadru izmēri atšķiras"))
        }
        if (baselineUpM !in 0.5..3.0) {
            return Result.failure(IllegalArgumentException("Fotogrammetrijas bāzei jābūt 0.5–3.0 m"))
        }
        /**
         * At the 160x100 minimum the sampling window still yields about 725 samples, above the 200
         * that normalizedCorrelation requires.
         */
        if (before.width < 160 || before.height < 100) {
            return Result.failure(IllegalArgumentException("Fotogrammetrijas kadrs ir par mazu"))
        }

        val beforeGradient = gradientMagnitude(before.luma, before.width, before.height)
        val afterGradient = gradientMagnitude(after.luma, after.width, after.height)
        /**
         * Scale advances by repeated addition, so grid values carry small floating-point drift and
         * the final step may land just either side of CandidateScaleMax.
         */
        val scores = buildList {
            var scale = CandidateScaleMin
            while (scale <= CandidateScaleMax) {
                add(
                    scale to normalizedCorrelation(
                        beforeGradient = beforeGradient,
                        afterGradient = afterGradient,
                        width = before.width,
                        height = before.height,
                        scale = scale,
                    ),
                )
                scale += CandidateScaleStep
            }
        }
        val best = scores.maxByOrNull { it.second }
            ?: return Result.failure(IllegalStateException("Fotogrammetrijas mēroga meklēšana neizdevās"))
        val bestScale = best.first
        val bestCorrelation = best.second
        // Best correlation away from the peak, used to judge how distinct the peak is.
        val secondCorrelation = scores
            .asSequence()
            .filter { kotlin.math.abs(it.first - bestScale) >= 0.0125 }
            .maxOfOrNull { it.second }
            ?: -1.0

        /**
         * A peak at or next to either end of the grid may be the edge of a rising slope rather
         * than a true maximum, so it is refused.
         */
        if (bestScale <= 0.8225 || bestScale >= 0.99) {
            return Result.failure(IllegalStateException("Fotogrammetrijas mēroga maksimums ir meklēšanas robežā"))
        }

        val peakMargin = (bestCorrelation - secondCorrelation).coerceAtLeast(0.0)
        /**
         * The after frame is one baseline farther, so s = d/(d+b) and d = b*s/(1-s); for s = 0.9
         * and b = 1.0 m this gives 9 m before and 10 m after.
         */
        val distanceBefore = baselineUpM * bestScale / (1.0 - bestScale)
        val distanceAfter = distanceBefore + baselineUpM
        /**
         * Correlation ramps linearly from 0.75 to 0.97 for 90% of the score, and margin up to
         * 0.003 for 10%; corr 0.95 with margin 0.002 gives 0.818 + 0.067 ≈ 0.885.
         */
        val confidence = (
            0.9 * ((bestCorrelation - 0.75) / 0.22).coerceIn(0.0, 1.0) +
                0.1 * (peakMargin / 0.003).coerceIn(0.0, 1.0)
            )
        /**
         * Confidence must reach 0.85 and margin adds at most 0.1, so in practice correlation needs
         * about 0.933, stricter than the 0.82 floor.
         */
        if (bestCorrelation < 0.82 || peakMargin < 0.0005 || confidence < 0.85) {
            return Result.failure(
                IllegalStateException(
                    "Fotogrammetrijas korelācija nav pietiekama: corr=${"%.3f".format(bestCorrelation)}, " +
                        "margin=${"%.4f".format(peakMargin)}",
                ),
            )
        }
        return Result.success(
            Estimate(
                scaleAfterToBefore = bestScale,
                distanceBeforeM = distanceBefore,
                distanceAfterM = distanceAfter,
                correlation = bestCorrelation,
                peakMargin = peakMargin,
                confidence = confidence,
            ),
        )
    }

    /**
     * Central-difference gradient magnitude of unsigned luma; border pixels stay 0, and luma must
     * hold at least width*height bytes.
     */
    private fun gradientMagnitude(luma: ByteArray, width: Int, height: Int): FloatArray {
        val output = FloatArray(width * height)
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                val left = luma[index - 1].toInt() and 0xff
                val right = luma[index + 1].toInt() and 0xff
                val up = luma[index - width].toInt() and 0xff
                val down = luma[index + width].toInt() and 0xff
                val gx = (right - left).toDouble()
                val gy = (down - up).toDouble()
                output[index] = kotlin.math.sqrt(gx * gx + gy * gy).toFloat()
            }
        }
        return output
    }

    /**
     * Weighted Pearson correlation between the before gradient over a central window and the after
     * gradient read at the same offsets scaled toward the centre. A scene that appears shrunk by
     * scale in the after frame therefore scores high.
     */
    private fun normalizedCorrelation(
        beforeGradient: FloatArray,
        afterGradient: FloatArray,
        width: Int,
        height: Int,
        scale: Double,
    ): Double {
        val cx = (width - 1) / 2.0
        val cy = (height - 1) / 2.0
        // Window half-sizes grow with the frame but never drop below 24 by 20 pixels, and the
        // bounds keep a two-pixel margin from the edges.
        val radiusX = kotlin.math.max(24, (width * 0.18).toInt())
        val radiusY = kotlin.math.max(20, (height * 0.24).toInt())
        val x0 = kotlin.math.max(2, cx.toInt() - radiusX)
        val x1 = kotlin.math.min(width - 3, cx.toInt() + radiusX)
        val y0 = kotlin.math.max(2, cy.toInt() - radiusY)
        val y1 = kotlin.math.min(height - 3, cy.toInt() + radiusY)
        var count = 0
        var sumW = 0.0
        var sumB = 0.0
        var sumA = 0.0
        var sumBB = 0.0
        var sumAA = 0.0
        var sumBA = 0.0
        var y = y0
        while (y <= y1) {
            var x = x0
            while (x <= x1) {
                val dx = x - cx
                val dy = y - cy
                // Mapped coordinates are truncated and clamped to the interior, so no read falls
                // outside the arrays.
                val afterX = (cx + dx * scale).toInt().coerceIn(1, width - 2)
                val afterY = (cy + dy * scale).toInt().coerceIn(1, height - 2)
                val before = beforeGradient[y * width + x].toDouble()
                val after = afterGradient[afterY * width + afterX].toDouble()
                val nx = dx / radiusX
                val ny = dy / radiusY
                // Weight is 1 within a fifth of the normalized radius, falls linearly outward and
                // never goes below 0.15, favouring the image centre.
                val weight = (1.2 - kotlin.math.sqrt(nx * nx + ny * ny)).coerceIn(0.15, 1.0)
                sumW += weight
                sumB += before * weight
                sumA += after * weight
                sumBB += before * before * weight
                sumAA += after * after * weight
                sumBA += before * after * weight
                count += 1
                // Only every second pixel in each direction is sampled, to cut cost.
                x += 2
            }
            y += 2
        }
        // -1 marks an unusable window, the lowest value the clamped correlation can take.
        if (count < 200 || sumW <= 1e-9) return -1.0
        // Single-pass weighted covariance and variances; the 1e-9 floor stops division by zero on
        // flat gradients.
        val cov = sumBA - sumB * sumA / sumW
        val varB = sumBB - sumB * sumB / sumW
        val varA = sumAA - sumA * sumA / sumW
        return (cov / kotlin.math.sqrt(kotlin.math.max(1e-9, varB * varA))).coerceIn(-1.0, 1.0)
    }

    private companion object {
        /**
         * Search grid over the after-to-before scale, stepped by 0.0025.
         */
        const val CandidateScaleMin = 0.820
        const val CandidateScaleMax = 0.9925
        const val CandidateScaleStep = 0.0025
    }
}
