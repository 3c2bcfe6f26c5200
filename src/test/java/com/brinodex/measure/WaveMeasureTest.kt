/*
 * Checks WaveMeasure on synthetic records sampled at 1 µs: a square wave, an offset sine, a ramp
 * with a spike, a flat line and phase-shifted sines. Expected values follow directly from sample
 * counts times [dt].
 */
package com.brinodex.measure

import com.brinodex.measure.algo.Order
import com.brinodex.measure.algo.WaveMeasure
import com.brinodex.measure.algo.horizontal.Polarity
import com.brinodex.measure.result.MeasureTypeHorizontal.*
import com.brinodex.measure.result.MeasureTypeVertical.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class WaveMeasureTest {
    /**
     * 1 µs per sample, so N samples last N × 1e-6 s.
     */
    private val dt = 1e-6

    /** 0 V / 2 V square: 100-sample periods, high for the first [highFor] samples of each. */
    private fun square(highFor: Int, n: Int = 500) = DoubleArray(n) { if (it % 100 < highFor) 2.0 else 0.0 }

    @Test
    fun squareTimesAndLevels() {
        // 25 high samples out of each 100 give a 100 µs period, 10 kHz, 25 % duty and a 25 µs
        // positive width.
        val m = WaveMeasure(square(25), dt)
        assertEquals(100e-6, m.value(Period)!!, 1e-9)
        assertEquals(10_000.0, m.value(Frequency)!!, 1e-3)
        assertEquals(25.0, m.value(DutyCyclePositive)!!, 1e-6)
        assertEquals(75.0, m.value(DutyCycleNegative)!!, 1e-6)
        assertEquals(25e-6, m.value(WidthPositive)!!, 1e-9)
        assertEquals(75e-6, m.value(WidthNegative)!!, 1e-9)
        assertEquals(2.0, m.value(VoltageHigh)!!, 1e-9)
        assertEquals(0.0, m.value(VoltageLow)!!, 1e-9)
        assertEquals(0.0, m.value(Overshoot)!!, 1e-9)
        // first edge (a fall) at 24.5 samples, last at 424.5
        assertEquals(400e-6, m.value(BurstWidth)!!, 1e-9)
        assertEquals(424.5e-6, m.edge(Order.Last, Polarity.Negative)!!, 1e-9)
    }

    @Test
    fun sineLevelsAndWholeCycles() {
        // 2.5 periods of 1 V + 0.5 sin: the record mean is off, the cycle mean is not
        val v = DoubleArray(500) { 1 + 0.5 * sin(2 * PI * it / 200) }
        val m = WaveMeasure(v, dt)
        assertEquals(200e-6, m.value(Period)!!, 1e-8)
        assertEquals(1.0, m.value(VoltagePeakToPeak)!!, 1e-3)
        assertEquals(1.0, m.value(CycleMean)!!, 1e-3)
        // The RMS of 1 + 0.5 sin over whole cycles is sqrt(1² + 0.5² / 2) = sqrt(1.125).
        assertEquals(sqrt(1 + 0.125), m.value(CycleRms)!!, 1e-3)
        assertEquals(1.0, m.value(Amplitude)!!, 0.02)
        // The half period beyond two whole cycles adds its positive lobe, 0.5 × 2/π averaged over
        // 100 of the 500 samples.
        assertEquals(1 + 0.5 * 2 / PI / 5, m.value(VoltageAverage)!!, 0.01)
    }

    @Test
    fun rampsOvershootAndFlatRecords() {
        // 0 V, a 10-sample ramp to 1 V, a 0.2 V spike, then 1 V: rise 10 %→90 % is 8 samples
        val v = DoubleArray(200) { i -> if (i < 50) 0.0 else if (i < 60) (i - 50) / 10.0 else if (i == 70) 1.2 else 1.0 }
        val m = WaveMeasure(v, dt)
        // 10 % is reached at sample 51 and 90 % at sample 59, so the rise takes 8 samples, or 8
        // µs.
        assertEquals(8e-6, m.value(RiseTime)!!, 1e-9)
        // The 0.2 V spike on a 1 V step is 20 %.
        assertEquals(20.0, m.value(Overshoot)!!, 1e-6)
        // There is no falling edge, and a single edge gives no period, so both are null.
        assertNull(m.value(FallTime))
        assertNull(m.value(Period))
        val flat = WaveMeasure(DoubleArray(100) { 0.3 }, dt)
        // A constant record has no edges, so frequency and preshoot are null while RMS equals the
        // constant.
        assertNull(flat.value(Frequency))
        assertNull(flat.value(Preshoot))
        assertEquals(0.3, flat.value(VoltageRms)!!, 1e-9)
    }

    @Test
    fun phaseBetweenRecords() {
        val a = WaveMeasure(DoubleArray(400) { sin(2 * PI * it / 100) }, dt)
        val lagging = WaveMeasure(DoubleArray(400) { sin(2 * PI * (it - 25) / 100) }, dt)
        val leading = WaveMeasure(DoubleArray(400) { sin(2 * PI * (it + 25) / 100) }, dt)
        // A shift of 25 samples on a 100-sample period is 90°; a lagging record reads +90 and a
        // leading one -90.
        assertEquals(90.0, a.phaseOf(lagging)!!, 0.5)
        assertEquals(-90.0, a.phaseOf(leading)!!, 0.5)
    }
}
