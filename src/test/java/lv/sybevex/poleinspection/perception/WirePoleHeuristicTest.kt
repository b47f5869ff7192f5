package lv.sybevex.poleinspection.perception

import org.junit.Assert.assertEquals
import org.junit.Test

class WirePoleHeuristicTest {
    @Test
    fun aFainterParallelWireMovesTheWireCentreBetweenBothWires() {
        // A dark 3 px wire with soft edges at x = 140..142 and a fainter 2 px wire at x = 180..181.
        val columns = IntArray(320) { x ->
            when (x) {
                in 140..142 -> 40
                139, 143 -> 120
                180, 181 -> 130
                else -> 200
            }
        }
        val luma = ByteArray(320 * 240) { i -> columns[i % 320].toByte() }
        val analysis = WirePoleHeuristic().analyse(luma, 320, 240)
        assertEquals(160.75f / 319f, analysis.wireCenterXNormalized!!, 0.02f)
    }
}
