/*
 * Runs OnnxWideSegmenter on synthetic 640x640 grey frames and checks the detections it returns in
 * normalised frame coordinates. Each test instance creates one segmenter, and it is closed after
 * every test. The frame helper turns a grey-level function of x and y into the prepared RGB frame
 * that analyse takes.
 */
package lv.sybevex.poleinspection.perception

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // PoleInspectionApp is not in the build yet
class OnnxWideSegmenterTest {
    private val segmenter = OnnxWideSegmenter(RuntimeEnvironment.getApplication())

    @After
    fun close() = segmenter.close()

    @Test
    fun findsTargetPoleWhereTheBarIs() {
        // Sky-grey picture, a dark pole at x 400..440, y 120..560, a thin wire across at y 200.
        val result = segmenter.analyse(
            frame { x, y ->
                when {
                    // The pole branch is tested first, so inside x 400..439 the wire rows stay
                    // pole-dark and the wire is broken where it crosses the pole.
                    x in 400 until 440 && y in 120 until 560 -> 40
                    y in 200 until 203 -> 20
                    else -> 190
                }
            }
        )

        val pole = result.detections.single { it.aiClass == WideAiClass.TARGET_POLE }
        // The expected values divide pixel positions by 640: centre x is (400 + 440) / 2 = 420 and
        // centre y is (120 + 560) / 2 = 340.
        assertEquals(420f / 640f, pole.centerXNormalized, 0.02f)
        assertEquals(340f / 640f, pole.centerYNormalized, 0.03f)
        assertEquals(400f / 640f, pole.leftNormalized, 0.02f)
        assertEquals(560f / 640f, pole.bottomNormalized, 0.02f)
        assertTrue(pole.confidence > 0.5f)
        assertEquals(pole.confidence, result.targetPoleConfidence)
        val wire = result.detections.single { it.aiClass == WideAiClass.ROUTE_WIRE_TO_TARGET }
        assertEquals(201f / 640f, wire.centerYNormalized, 0.02f)
        assertEquals(0f, result.routeWireAngleDeg!!, 5f)
    }

    @Test
    fun blankFrameFindsNothing() {
        val result = segmenter.analyse(frame { _, _ -> 190 })

        assertTrue(result.detections.isEmpty())
        assertEquals(0f, result.targetPoleConfidence)
    }

    private fun frame(gray: (Int, Int) -> Int): WideAiPreparedFrame {
        val rgb = ByteArray(640 * 640 * 3)
        for (y in 0 until 640) for (x in 0 until 640) {
            val value = gray(x, y).toByte()
            // Each pixel takes three bytes with the same grey in every channel. toByte keeps only
            // the low eight bits, so 190 is stored as the signed byte -66.
            rgb.fill(value, (y * 640 + x) * 3, (y * 640 + x) * 3 + 3)
        }
        return WideAiPreparedFrame(1L, 640, 640, 640, 1f, 0f, 0f, rgb)
    }
}
