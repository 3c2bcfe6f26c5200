/*
 * Checks FftTables on rounded sines of amplitude 1000. transformScaled with factor 1.0 peaks at
 * the cycle count with a value near 1000. forwardTransform gives about 1000·n/2 there: 8192
 * samples at 7 cycles give about 4,096,000, within 8192.
 */
package fft

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class FftTablesTest {
    private fun sine(n: Int, cycles: Int) = IntArray(n) { (1000 * sin(2 * PI * cycles * it / n)).roundToInt() }

    @Test
    fun scaledSpectrumPeaksAtTheSineBin() {
        for ((n, cycles) in listOf(8192 to 100, 1024 to 50)) {
            val out = IntArray(n / 2)
            FftTables.transformScaled(sine(n, cycles), out, 1.0)
            assertEquals(cycles, out.indices.maxByOrNull { out[it] })
            assertEquals(1000.0, out[cycles].toDouble(), 2.0)
        }
    }

    @Test
    fun forwardTransformWritesItsOutput() {
        val out = IntArray(4096)
        FftTables.forwardTransform(sine(8192, 7), out)
        assertEquals(1000.0 * 8192 / 2, out[7].toDouble(), 8192.0)
    }
}
