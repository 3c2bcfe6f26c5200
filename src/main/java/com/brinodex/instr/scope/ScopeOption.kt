package com.brinodex.instr.scope

import java.math.BigDecimal

/**
 * Fixed properties of the connected oscilloscope: channels, grids, scales and limits. Times are in
 * picoseconds, vertical positions in AD counts.
 */
class ScopeOption {
    fun channelCount(): Int = 4
    fun horizontalGrids(): Int = 10
    fun pixelsPerGrid(): Int = 50
    fun countPerGrid(): Double = 50.0

    /** Trigger level codes: eight vertical grids of [countPerGrid] counts. */
    fun levelRange(): Pair<Int, Int> = Pair(0, 400)

    /** Volts per count of the math channels A (1 V/div) and B (100 mV/div). */
    fun mathAPixelValue(): Double = 1.0 / countPerGrid()
    fun mathBPixelValue(): Double = 0.1 / countPerGrid()

    /** Pulse-width trigger time range and default, in ps. */
    fun timeMin(): Long = 8_000L
    fun timeMax(): Long = 10_000_000_000_000L
    fun duration(): Long = 1_000_000L

    fun timeBases(): List<TimeBase> = timeBases
    fun deepLens(): List<DeepLen> = deepLens
    fun maxMemory(): Int = DeepLen.L10M.value

    /** Volts per grid at probe X1. */
    fun voltScales(): List<Double> = voltScales

    companion object {
        private val timeBases = TimeScale.values().map { TimeBase(it) }
        private val deepLens = DeepLen.values().toList()
        private val voltScales = listOf(0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0)

        fun defaultOption(): ScopeOption = ScopeOption()
    }
}

/** Time per grid in the 1-2-5 sequence, ascending. */
enum class TimeScale {
    T1ns, T2ns, T5ns, T10ns, T20ns, T50ns, T100ns, T200ns, T500ns,
    T1us, T2us, T5us, T10us, T20us, T50us, T100us, T200us, T500us,
    T1ms, T2ms, T5ms, T10ms, T20ms, T50ms, T100ms, T200ms, T500ms,
    T1s, T2s, T5s, T10s, T20s, T50s, T100s, T200s, T500s, T1000s;

    val ps: Long = longArrayOf(1, 2, 5)[ordinal % 3] * BigDecimal.TEN.pow(ordinal / 3 + 3).toLong()
}

data class TimeBase(val scale: TimeScale) {
    fun valuePS(): Long = scale.ps
    fun timeValue(): Long = scale.ps

    /** Time per grid in seconds. */
    fun timeScale(): BigDecimal = BigDecimal.valueOf(scale.ps, 12)
}

/** Memory depths in points, ascending. */
enum class DeepLen(val value: Int) {
    L1K(1_000), L10K(10_000), L100K(100_000), L1M(1_000_000), L10M(10_000_000)
}

object ScaleCalc {
    /** How many zoom grids fit in one acquisition grid. */
    fun zoomRatio(option: ScopeOption, acqScaleIndex: Int, zoomScaleIndex: Int): Double =
        option.timeBases()[acqScaleIndex].valuePS().toDouble() / option.timeBases()[zoomScaleIndex].valuePS()
}
