/*
 * Estimates a wire line's angle and on-screen x, a pole axis and a pole centroid from one 8-bit
 * luma frame, using only the CPU. `analyse` builds one gradient field first, and the three
 * estimators then read it and never change it. The wire search runs a Hough accumulator over
 * sampled edge pixels. The pole axis comes from column histograms of near-vertical edges. The
 * pole-centre pass is centred on that axis when one was found and on the image centre otherwise,
 * so it has to run after the axis search.
 */
package lv.sybevex.poleinspection.perception

import java.util.Arrays
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * CPU-only heuristic that estimates the wire angle, the visible wire x-position and the pole
 * position from a luma frame.
 * Algorithm uses a central-difference gradient field + accumulator-based Hough voting:
 *  - each edge pixel votes in its orientation bin and both neighbouring bins (72 bins, 2.5 deg steps)
 *  - the best orientation is found via a 3-bin smoothed argmax
 *  - a second peak in the same orientation column refines the visible-wire x estimate
 * Column votes of vertical edges give the pole axis, and an edge-weighted local centroid gives
 * the pole position in the photo.
 * Wire confidence combines the peak strength per edge and the peak-to-runner-up ratio.
 */
class WirePoleHeuristic {

    /**
     * Normalised positions are pixel coordinates divided by width-1 or height-1 and clamped to
     * 0..1. A position is null whenever its estimator rejected the frame, and the matching
     * confidence is then 0, except that a rejected wire keeps its computed confidence. All
     * confidences lie in 0..1.
     */
    data class Analysis(
        val wireAngleDeg: Float?,
        val wireConfidence: Float,
        val wireCenterXNormalized: Float?,
        val poleXNormalized: Float?,
        val poleConfidence: Float,
        val poleCenterXNormalized: Float?,
        val poleCenterYNormalized: Float?,
        val poleCenterConfidence: Float,
        val strongEdgeRatio: Float
    )

    fun analyse(luma: ByteArray, width: Int, height: Int): Analysis {
        /**
         * The lower size bounds stop the margin, radius and percentage windows used by the
         * estimators from collapsing to empty ranges.
         */
        require(width >= 32 && height >= 24) {
            "Analysis frame is too small: ${width}x${height}"
        }
        require(luma.size >= width * height) {
            "Luma buffer is smaller than frame dimensions"
        }
        val gradient = buildGradientField(luma, width, height)
        val wire = estimateWireDirection(gradient, width, height)
        val pole = estimatePoleAxis(gradient, width, height)
        /**
         * The pole axis from the previous step, or null, decides where the centroid window is
         * placed.
         */
        val poleCenter = estimateVisualCenter(gradient, width, height, pole.first)
        return Analysis(
            wireAngleDeg = wire.angleDeg,
            wireConfidence = wire.confidence,
            wireCenterXNormalized = wire.centerXNormalized,
            poleXNormalized = pole.first,
            poleConfidence = pole.second,
            poleCenterXNormalized = poleCenter.xNormalized,
            poleCenterYNormalized = poleCenter.yNormalized,
            poleCenterConfidence = poleCenter.confidence,
            strongEdgeRatio = gradient.strongEdgeRatio
        )
    }

    /**
     * All three arrays are row-major with width*height entries. The one-pixel border is left at
     * zero, so it never reaches the edge threshold.
     */
    private data class GradientField(
        val gx: ShortArray,
        val gy: ShortArray,
        val magnitude: ShortArray,
        val edgeThreshold: Int,
        val strongEdgeRatio: Float
    )

    private data class WireEstimate(
        val angleDeg: Float?,
        val confidence: Float,
        val centerXNormalized: Float?
    )

    private data class PoleCenterEstimate(
        val xNormalized: Float?,
        val yNormalized: Float?,
        val confidence: Float
    )

    /**
     * Builds central-difference gradients and sets one edge threshold for the whole frame from the
     * magnitude histogram, clamped to a fixed band.
     */
    private fun buildGradientField(luma: ByteArray, width: Int, height: Int): GradientField {
        val gx = ShortArray(width * height)
        val gy = ShortArray(width * height)
        val magnitude = ShortArray(width * height)
        val histogram = IntArray(MAX_GRADIENT + 1)
        var totalGradientPixels = 0
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val left = luma[y * width + x - 1].toInt() and 0xFF
                val right = luma[y * width + x + 1].toInt() and 0xFF
                val up = luma[(y - 1) * width + x].toInt() and 0xFF
                val down = luma[(y + 1) * width + x].toInt() and 0xFF
                val sx = right - left
                val sy = down - up
                val index = y * width + x
                gx[index] = sx.toShort()
                gy[index] = sy.toShort()
                // The L1 magnitude of two byte differences is at most 255+255=510, which is why
                // the histogram has MAX_GRADIENT+1 slots.
                val mag = (abs(sx) + abs(sy)).coerceIn(0, MAX_GRADIENT)
                magnitude[index] = mag.toShort()
                histogram[mag]++
                totalGradientPixels++
            }
        }

        /**
         * Only interior pixels are counted. For example, a 100x100 frame has 98*98=9604 of them,
         * so the target is round(9604*0.84)=8067, and the threshold becomes the smallest magnitude
         * at which the cumulative count reaches 8067.
         */
        val percentileTarget = (totalGradientPixels * EDGE_PERCENTILE).roundToInt()
        var cumulative = 0
        var percentileThreshold = MIN_EDGE_THRESHOLD
        for (value in histogram.indices) {
            cumulative += histogram[value]
            if (cumulative >= percentileTarget) {
                percentileThreshold = value
                break
            }
        }
        /**
         * The clamp to 48..132 stops a flat frame from turning noise into edges and a busy frame
         * from losing most of its edges.
         */
        val edgeThreshold = percentileThreshold.coerceIn(MIN_EDGE_THRESHOLD, MAX_EDGE_THRESHOLD)
        var strongEdges = 0
        for (value in magnitude) {
            if ((value.toInt() and 0xFFFF) >= edgeThreshold) {
                strongEdges++
            }
        }
        val strongEdgeRatio = if (totalGradientPixels > 0) {
            strongEdges.toFloat() / totalGradientPixels.toFloat()
        } else {
            0f
        }
        return GradientField(gx, gy, magnitude, edgeThreshold, strongEdgeRatio.coerceIn(0f, 1f))
    }

    private fun estimateWireDirection(gradient: GradientField, width: Int, height: Int): WireEstimate {
        // rho can be negative, so indices are shifted by rhoRadius. For example, 640x480 gives
        // hypot 800, rhoRadius 802 and 1605 rho slots for each of the 72 angle columns.
        val rhoRadius = hypot(width.toDouble(), height.toDouble()).roundToInt() + 2
        val rhoCount = rhoRadius * 2 + 1
        val accumulator = IntArray(ANGLE_BINS * rhoCount)
        val trigSin = DoubleArray(ANGLE_BINS)
        val trigCos = DoubleArray(ANGLE_BINS)
        for (angleIndex in 0 until ANGLE_BINS) {
            val lineAngle = lineAngleForBin(angleIndex)
            val radians = lineAngle * PI / 180.0
            // rho = -x*sin(theta) + y*cos(theta), where theta is the line angle.
            trigSin[angleIndex] = sin(radians)
            trigCos[angleIndex] = cos(radians)
        }

        var edgeCount = 0
        // Only every second pixel is sampled, and a band of roughly 1/14 of the height and 1/30 of
        // the width is skipped at each border.
        val yStart = max(EDGE_SAMPLE_STEP, height / 14)
        val yEnd = min(height - EDGE_SAMPLE_STEP, (height * 13) / 14)
        val xStart = max(EDGE_SAMPLE_STEP, width / 30)
        val xEnd = min(width - EDGE_SAMPLE_STEP, (width * 29) / 30)
        var y = yStart
        while (y < yEnd) {
            var x = xStart
            while (x < xEnd) {
                val index = y * width + x
                val mag = gradient.magnitude[index].toInt() and 0xFFFF
                if (mag >= gradient.edgeThreshold) {
                    // atan2 gives the gradient direction, which is perpendicular to the edge.
                    // Adding 90 degrees turns it into the edge's own line angle, which is then
                    // folded into -90..90.
                    val perpendicularAngle = Math.toDegrees(
                        atan2(gradient.gy[index].toDouble(), gradient.gx[index].toDouble())
                    ) + 90.0
                    val lineAngle = normalizeLineAngle(perpendicularAngle)
                    // The weight is 1.35 at the centre column and falls linearly to 0.90 at either
                    // side. For example, a pixel a quarter width from the left gets
                    // 1.35-0.5*0.45=1.125. The 0.80 floor is never reached inside the frame.
                    val xDistributionWeight = (
                        1.35 -
                            ((x - width / 2.0) / (width / 2.0)).absoluteValue * 0.45
                        ).coerceIn(0.80, 1.35)
                    // Edges in the top 18% of rows count only three quarters as much.
                    val lowerWireWeight = if (y.toDouble() > height * 0.18) 1.0 else 0.75
                    val voteWeight = (min(mag, 255) * xDistributionWeight * lowerWireWeight)
                        .roundToInt()
                        .coerceAtLeast(1)
                    val baseAngleBin = angleToBin(lineAngle)
                    // Each edge votes in its own bin with weight 3 and in each adjacent bin with
                    // weight 1. The modulo wraps bin 0 and bin 71, which are both nearly vertical
                    // lines.
                    for (offset in -ORIENTATION_TOLERANCE_BINS..ORIENTATION_TOLERANCE_BINS) {
                        val angleIndex = (baseAngleBin + offset + ANGLE_BINS) % ANGLE_BINS
                        val rho = (
                            -x * trigSin[angleIndex] +
                                trigCos[angleIndex] * y
                            ).roundToInt() + rhoRadius
                        if (rho in 0 until rhoCount) {
                            val offsetWeight = if (offset == 0) 3 else 1
                            accumulator[angleIndex * rhoCount + rho] += voteWeight * offsetWeight
                        }
                    }
                    edgeCount++
                }
                x += EDGE_SAMPLE_STEP
            }
            y += EDGE_SAMPLE_STEP
        }

        // Too few edges are treated as no wire at all, with zero confidence.
        if (edgeCount < MIN_HOUGH_EDGES) return WireEstimate(null, 0f, null)

        val angleScores = LongArray(ANGLE_BINS)
        // For every orientation column keep the strongest and second strongest rho peak. Parallel
        // duplicates of the same visible wire are suppressed by using a minimum rho separation.
        val bestRhoForAngle = IntArray(ANGLE_BINS)
        val secondRhoForAngle = IntArray(ANGLE_BINS)
        Arrays.fill(secondRhoForAngle, Int.MIN_VALUE)
        for (angleIndex in 0 until ANGLE_BINS) {
            val base = angleIndex * rhoCount
            var best = 0
            var second = 0
            var bestRho = 0
            var secondRho = 0
            // A strictly greater vote is needed to take the lead, so the first rho wins ties. A
            // demoted best becomes second only when it lies far enough from the new best, so the
            // shoulder of a rising peak is never taken for a parallel wire.
            for (rho in 0 until rhoCount) {
                val vote = accumulator[base + rho]
                if (vote > best) {
                    if (kotlin.math.abs(rho - bestRho) >= MIN_PARALLEL_RHO_SEPARATION) {
                        second = best
                        secondRho = bestRho
                    }
                    best = vote
                    bestRho = rho
                } else if (vote > second && kotlin.math.abs(rho - bestRho) >= MIN_PARALLEL_RHO_SEPARATION) {
                    second = vote
                    secondRho = rho
                }
            }
            val lineAngle = lineAngleForBin(angleIndex)
            // Since (-sin, cos) is a unit normal, the distance is how far the column's best line
            // passes from the image centre.
            val centerDistancePx = lineDistanceFromImageCenter(
                lineAngleDeg = lineAngle,
                rho = (bestRho - rhoRadius).toDouble(),
                centerX = width / 2.0,
                centerY = height / 2.0
            )
            val centeringWeight = (
                1.0 - centerDistancePx / (width * 0.70)
                ).coerceIn(0.35, 1.0)
            // The separation is checked again because bestRho may have moved after secondRho was
            // recorded.
            val prominenceBonus = if (second > 0 && kotlin.math.abs(secondRho - bestRho) >= MIN_PARALLEL_RHO_SEPARATION) {
                second * 0.32
            } else {
                0.0
            }
            val absAngle = abs(lineAngle)
            // Line angles within 45 degrees of horizontal score zero, so bins 18 to 53 can never
            // win on merit. Only bins 0 and 71, at ±88.75 degrees, fall above 88 and are damped to
            // 0.82.
            val verticalityWeight = when {
                absAngle < 45.0 -> 0.0
                absAngle < 55.0 -> 0.25
                absAngle > 88.0 -> 0.82
                else -> 1.0
            }
            angleScores[angleIndex] = ((best + prominenceBonus) * centeringWeight * verticalityWeight).toLong()
            bestRhoForAngle[angleIndex] = bestRho
            // Columns without a usable second peak keep Int.MIN_VALUE as the marker checked later.
            if (second > 0) secondRhoForAngle[angleIndex] = secondRho
        }

        // A circular 1-2-1 kernel lets a peak split across two neighbouring bins still win.
        val smoothed = LongArray(ANGLE_BINS)
        for (i in 0 until ANGLE_BINS) {
            smoothed[i] = angleScores[(i - 1 + ANGLE_BINS) % ANGLE_BINS] +
                angleScores[i] * 2L +
                angleScores[(i + 1) % ANGLE_BINS]
        }
        val bestAngleBin = smoothed.indices.maxByOrNull { smoothed[it] } ?: return WireEstimate(null, 0f, null)
        val best = smoothed[bestAngleBin].toDouble()
        // The top value itself is dropped, and values within 4% of it are skipped too. The
        // runner-up is therefore the strongest clearly weaker orientation, or 0 when none exists.
        val runnerUp = smoothed.sortedDescending()
            .drop(1)
            .firstOrNull { it < best * 0.96 }
            ?.toDouble()
            ?: 0.0
        val prominence = best / max(1.0, runnerUp)
        val votesPerEdge = best / (edgeCount * 95.0)
        val linePeakScore = votesPerEdge.coerceIn(0.0, 1.0)
        val prominenceScore = ((prominence - 1.0) / 1.4).coerceIn(0.0, 1.0)
        // A mixed score of 0.10 or more already gives full confidence. For example, a peak score
        // of 0.05 and a prominence score of 0.2 give 0.036+0.056=0.092, and sqrt(0.92)≈0.96.
        val confidence = sqrt((linePeakScore * 0.72 + prominenceScore * 0.28).coerceIn(0.0, 1.0) / 0.10)
            .coerceIn(0.0, 1.0)
            .toFloat()
        // A weak result keeps its confidence for the caller but gives no angle or position.
        if (confidence < MIN_WIRE_CONFIDENCE) return WireEstimate(null, confidence, null)

        val angleDeg = lineAngleForBin(bestAngleBin)
        // Both lines are evaluated at 68% of the height. When a separated second peak exists in
        // the same column, the reported x is the midpoint of the two lines there.
        val probeY = height * 0.68
        val xPrimary = lineXAtY(angleDeg, (bestRhoForAngle[bestAngleBin] - rhoRadius).toDouble(), probeY)
        val xSecondary = secondRhoForAngle[bestAngleBin]
            .takeIf { it != Int.MIN_VALUE }
            ?.let { lineXAtY(angleDeg, (it - rhoRadius).toDouble(), probeY) }
        val xPx = when {
            xPrimary != null && xSecondary != null -> (xPrimary + xSecondary) / 2.0
            xPrimary != null -> xPrimary
            else -> null
        }
        // Non-finite values are dropped rather than clamped.
        val centerXNormalized = xPx
            ?.takeIf { it.isFinite() }
            ?.let { (it / (width - 1).coerceAtLeast(1)).toFloat().coerceIn(0f, 1f) }
        return WireEstimate(angleDeg.toFloat(), confidence, centerXNormalized)
    }

    /**
     * Returns the normalised axis x and its confidence. The axis is the midpoint of two strong
     * columns of near-vertical edges, read as the two sides of a pole.
     */
    private fun estimatePoleAxis(gradient: GradientField, width: Int, height: Int): Pair<Float?, Float> {
        val votes = IntArray(width)
        val yStart = max(EDGE_SAMPLE_STEP, height / 12)
        val yEnd = min(height - EDGE_SAMPLE_STEP, (height * 11) / 12)
        val xStart = max(EDGE_SAMPLE_STEP, width / 20)
        val xEnd = min(width - EDGE_SAMPLE_STEP, (width * 19) / 20)
        for (y in yStart until yEnd step EDGE_SAMPLE_STEP) {
            for (x in xStart until xEnd step EDGE_SAMPLE_STEP) {
                val index = y * width + x
                if ((gradient.magnitude[index].toInt() and 0xFFFF) < gradient.edgeThreshold) continue
                val gxAbs = abs(gradient.gx[index].toInt())
                val gyAbs = abs(gradient.gy[index].toInt())
                // In integer form, |gx| must exceed 1.5|gy|, which keeps edges within roughly 56
                // degrees of vertical.
                if (gxAbs > gyAbs * 3 / 2) {
                    votes[x]++
                }
            }
        }

        // Only every second column receives votes, so a truncated 7-column box average spreads
        // them. The window is shorter at the image borders.
        val smoothed = IntArray(width)
        for (x in 0 until width) {
            var sum = 0
            var count = 0
            for (offset in -POLE_SMOOTH_RADIUS..POLE_SMOOTH_RADIUS) {
                val xx = x + offset
                if (xx in 0 until width) {
                    sum += votes[xx]
                    count++
                }
            }
            smoothed[x] = if (count > 0) sum / count else 0
        }

        val searchStart = width / 10
        val searchEnd = width * 9 / 10
        if (searchEnd <= searchStart) return null to 0f
        // maxByOrNull keeps the first of equal maxima, and the search covers only the middle 80%
        // of columns.
        val polePeakX = (searchStart until searchEnd).maxByOrNull { smoothed[it] } ?: return null to 0f
        val peakVotes = smoothed[polePeakX]
        // At width 640, the second side must lie 6 to 128 px from the peak, on either side of it.
        val minSeparationPx = max(3, width / 100)
        val maxSeparationPx = max(minSeparationPx + 1, width / 5)
        var mirrorPeakX = -1
        var mirrorVotes = 0
        for (x in searchStart until searchEnd) {
            val distance = kotlin.math.abs(x - polePeakX)
            if (distance !in minSeparationPx..maxSeparationPx) continue
            if (smoothed[x] > mirrorVotes) {
                mirrorVotes = smoothed[x]
                mirrorPeakX = x
            }
        }
        // At height 480, the peak needs at least 20 smoothed votes and the mirror needs at least
        // 10.
        val minVotes = max(5, height / 24)
        if (peakVotes < minVotes || mirrorPeakX < 0 || mirrorVotes < minVotes / 2) return null to 0f

        val symmetryScore = min(peakVotes, mirrorVotes).toFloat() / max(peakVotes, mirrorVotes).coerceAtLeast(1)
        val voteStrength = ((peakVotes + mirrorVotes).toFloat() / (height * 0.32f)).coerceIn(0f, 1f)
        val poleCenterX = ((polePeakX + mirrorPeakX) / 2f / (width - 1).coerceAtLeast(1))
            .coerceIn(0f, 1f)
        // Axes near the middle are favoured. Because the search range is limited, the centre lies
        // in 0.1..0.9, so this term stays at 0.5 or above.
        val centerPlausibility = (1f - kotlin.math.abs(poleCenterX - 0.5f) / 0.80f).coerceIn(0.45f, 1f)
        // For example, votes of 30 and 24 at height 480 give symmetry 0.8, strength 54/153.6≈0.35
        // and plausibility 1 for a centred axis, so 0.384+0.148+0.100≈0.63.
        val confidence = (
            symmetryScore * 0.48f +
                voteStrength * 0.42f +
                centerPlausibility * 0.10f
            ).coerceIn(0f, 1f)
        return poleCenterX to confidence
    }

    /**
     * Visually estimates where the pole sits in the current photo as an edge-weighted centroid
     * around [preferredXNormalized], or around the image's horizontal centre when it is null.
     */
    private fun estimateVisualCenter(
        gradient: GradientField,
        width: Int,
        height: Int,
        preferredXNormalized: Float?
    ): PoleCenterEstimate {
        val preferredX = preferredXNormalized
            ?.times(width - 1)
            ?: (width - 1) / 2f
        // The window is at least 18 px to either side of the preferred column, and its rows run
        // from height/8 to 7*height/8 inclusive.
        val radiusX = max(width / 7, 18)
        val xMin = max(EDGE_SAMPLE_STEP, (preferredX.roundToInt() - radiusX))
        val xMax = min(width - 3, (preferredX.roundToInt() + radiusX))
        val yMin = max(EDGE_SAMPLE_STEP, height / 8)
        val yMax = min(height - 3, (height * 7) / 8)
        var samples = 0
        var aggregateWeight = 0.0
        var weightedX = 0.0
        var weightedY = 0.0
        var y = yMin
        while (y <= yMax) {
            var x = xMin
            while (x <= xMax) {
                val index = y * width + x
                val mag = gradient.magnitude[index].toInt() and 0xFFFF
                if (mag >= gradient.edgeThreshold) {
                    val distanceFromPreferred = kotlin.math.abs(x - preferredX)
                    // The weight is 1.2 at the preferred column at mid-height. It drops 0.5 at the
                    // window's side edge and 0.25 at 0.45*height from the middle, with a floor of
                    // 0.18. For example, half the radius away at mid-height gives 0.95.
                    val distanceWeight = (
                        1.2 - distanceFromPreferred.toDouble() / radiusX * 0.50 -
                            kotlin.math.abs(y - height / 2.0) / (height * 0.45) * 0.25
                        ).coerceIn(0.18, 1.2)
                    val weight = mag * distanceWeight
                    aggregateWeight += weight
                    weightedX += x * weight
                    weightedY += y * weight
                    samples++
                }
                x += EDGE_SAMPLE_STEP
            }
            y += EDGE_SAMPLE_STEP
        }
        // Fewer than 45 edge samples is treated as no visible pole.
        if (samples < 45 || aggregateWeight <= 0.0) return PoleCenterEstimate(null, null, 0f)

        val candidateX = weightedX / aggregateWeight
        val candidateY = weightedY / aggregateWeight
        val boxHalfX = max(10.0, width * 0.100)
        val boxHalfY = max(10.0, height * 0.130)
        // The second pass sums raw magnitudes inside an ellipse around the centroid. Its ratio to
        // the weighted total measures how tightly the edges cluster. The ratio is clamped because
        // the weights can exceed 1.
        var localMass = 0.0
        y = yMin
        while (y <= yMax) {
            var x = xMin
            while (x <= xMax) {
                val mag = gradient.magnitude[y * width + x].toInt() and 0xFFFF
                if (mag >= gradient.edgeThreshold) {
                    val xn = (x - candidateX) / boxHalfX
                    val yn = (y - candidateY) / boxHalfY
                    if (xn * xn + yn * yn <= 1.0) localMass += mag
                }
                x += EDGE_SAMPLE_STEP
            }
            y += EDGE_SAMPLE_STEP
        }
        val localConcentration = (localMass / aggregateWeight).coerceIn(0.0, 1.0)
        val countPlausibility = (samples / 260.0).coerceIn(0.0, 1.0)
        // This is 1 when the centroid sits on the pole axis and 0 when it is 0.28 of the width
        // away. A fixed 0.55 is used when no axis was found.
        val framingPlausibility = preferredXNormalized?.let {
            (1.0 - kotlin.math.abs(candidateX / (width - 1).coerceAtLeast(1) - it) / 0.28)
                .coerceIn(0.0, 1.0)
        } ?: 0.55
        val confidence = (
            localConcentration * 0.58 +
                countPlausibility * 0.24 +
                framingPlausibility * 0.18
            ).toFloat().coerceIn(0f, 1f)
        return PoleCenterEstimate(
            xNormalized = (candidateX / (width - 1).coerceAtLeast(1)).toFloat().coerceIn(0f, 1f),
            yNormalized = (candidateY / (height - 1).coerceAtLeast(1)).toFloat().coerceIn(0f, 1f),
            confidence = confidence
        )
    }

    private fun lineDistanceFromImageCenter(
        lineAngleDeg: Double,
        rho: Double,
        centerX: Double,
        centerY: Double
    ): Double {
        val radians = lineAngleDeg * PI / 180.0
        return abs(-centerX * sin(radians) + centerY * cos(radians) - rho)
    }

    /**
     * Returns the centre of the bin. Bin 0 gives -88.75 and bin 71 gives 88.75.
     */
    private fun lineAngleForBin(bin: Int): Double =
        -90.0 + ((bin + 0.5) * (180.0 / ANGLE_BINS))

    /**
     * For example, 0 degrees maps to bin 36, -90 maps to bin 0 and 89.9 maps to bin 71.
     */
    private fun angleToBin(angle: Double): Int {
        val normalized = normalizeLineAngle(angle)
        return (((normalized + 90.0) / 180.0) * ANGLE_BINS).toInt().coerceIn(0, ANGLE_BINS - 1)
    }

    /**
     * Folds into the half-open range -90..90, so 135 becomes -45 and -100 becomes 80.
     */
    private fun normalizeLineAngle(angle: Double): Double {
        var out = angle
        while (out >= 90.0) out -= 180.0
        while (out < -90.0) out += 180.0
        return out
    }

    /**
     * This solves rho = -x*sin + y*cos for x. It returns null when |sin| < 0.18, that is, for
     * lines within about ten degrees of horizontal, where x would change too sharply with y.
     */
    private fun lineXAtY(lineAngleDeg: Double, rho: Double, y: Double): Double? {
        val radians = lineAngleDeg * PI / 180.0
        val sinValue = sin(radians)
        if (abs(sinValue) < 0.18) return null
        return (y * cos(radians) - rho) / sinValue
    }

    companion object {
        private const val EDGE_SAMPLE_STEP = 2
        /**
         * This is the fraction of interior pixels that must fall below the percentile-derived edge
         * threshold before it is clamped.
         */
        private const val EDGE_PERCENTILE = 0.84
        private const val MAX_GRADIENT = 510
        private const val MIN_EDGE_THRESHOLD = 48
        private const val MAX_EDGE_THRESHOLD = 132
        private const val ANGLE_BINS = 72
        private const val ORIENTATION_TOLERANCE_BINS = 1
        private const val MIN_PARALLEL_RHO_SEPARATION = 4
        private const val MIN_HOUGH_EDGES = 120
        private const val MIN_HOUGH_SUPPORT = 0.12
        private const val MIN_WIRE_CONFIDENCE = 0.45f
        private const val POLE_SMOOTH_RADIUS = 3
        private const val POLE_SAMPLE_STEP = 2
    }
}
