package com.brinodex.measure.algo

import com.brinodex.measure.algo.horizontal.Polarity
import com.brinodex.measure.result.MeasureType
import com.brinodex.measure.result.MeasureTypeHorizontal
import com.brinodex.measure.result.MeasureTypeVertical
import kotlin.math.ceil
import kotlin.math.sqrt

/** Which of a record's edges: the first or the last. */
enum class Order { First, Last }

/** A crossing of the 50 % level: at [time] seconds, after sample [index]. */
class Edge(val index: Int, val time: Double, val polarity: Polarity)

/**
 * The usual scope measurements of one record, [volts] sampled every [dt] seconds. High and low
 * are the most frequent levels of the upper and lower half (max and min when no level holds 5 %
 * of the samples); edges cross the 50 % level, counted once the signal passes 10 % of the
 * amplitude beyond it; rise and fall run between the 10 % and 90 % levels. Times are from the
 * record's start; a value the record cannot give (no edges, too few cycles) is null.
 */
class WaveMeasure(private val volts: DoubleArray, private val dt: Double) {
    val max = volts.maxOrNull() ?: Double.NaN
    val min = volts.minOrNull() ?: Double.NaN
    val high by lazy { level(true) }
    val low by lazy { level(false) }
    private val amplitude get() = high - low

    val edges: List<Edge> by lazy { findEdges() }
    private val rising by lazy { edges.filter { it.polarity == Polarity.Positive } }
    private val falling by lazy { edges.filter { it.polarity == Polarity.Negative } }

    /** The rising edges, or the falling ones when fewer than two rise; null when neither has two. */
    private val likeEdges by lazy { listOf(rising, falling).firstOrNull { it.size >= 2 } }

    /** Mean time between like edges. */
    val period: Double? by lazy { likeEdges?.let { (it.last().time - it.first().time) / (it.size - 1) } }

    fun edge(order: Order, polarity: Polarity): Double? =
        (if (polarity == Polarity.Positive) rising else falling)
            .let { if (order == Order.First) it.firstOrNull() else it.lastOrNull() }?.time

    /**
     * The phase of [other] behind this record, in degrees within (-180, 180]: the time from this
     * record's first rising edge to the other's, over this record's period.
     */
    fun phaseOf(other: WaveMeasure): Double? {
        val p = period ?: return null
        val delay = (other.edge(Order.First, Polarity.Positive) ?: return null) - (edge(Order.First, Polarity.Positive) ?: return null)
        val degrees = (delay / p * 360).mod(360.0)
        return if (degrees > 180) degrees - 360 else degrees
    }

    /** The value of [type]: seconds, hertz, volts, or percent for duty, overshoot and preshoot. */
    fun value(type: MeasureType): Double? = when (type) {
        MeasureTypeHorizontal.Period -> period
        MeasureTypeHorizontal.Frequency -> period?.let { 1 / it }
        MeasureTypeHorizontal.RiseTime -> transition(rising, 0.1, 0.9)
        MeasureTypeHorizontal.FallTime -> transition(falling, 0.9, 0.1)
        MeasureTypeHorizontal.WidthPositive -> width(Polarity.Positive)
        MeasureTypeHorizontal.WidthNegative -> width(Polarity.Negative)
        MeasureTypeHorizontal.DutyCyclePositive -> percentOfPeriod(width(Polarity.Positive))
        MeasureTypeHorizontal.DutyCycleNegative -> percentOfPeriod(width(Polarity.Negative))
        MeasureTypeHorizontal.BurstWidth -> if (edges.size >= 2) edges.last().time - edges.first().time else null
        MeasureTypeHorizontal.CycleRms -> cycles()?.let { rms(it) }
        MeasureTypeHorizontal.CycleMean -> cycles()?.average()
        MeasureTypeVertical.Overshoot -> percentOfAmplitude(max - high)
        MeasureTypeVertical.Preshoot -> percentOfAmplitude(low - min)
        MeasureTypeVertical.VoltagePeakToPeak -> max - min
        MeasureTypeVertical.Amplitude -> amplitude
        MeasureTypeVertical.VoltageHigh -> high
        MeasureTypeVertical.VoltageLow -> low
        MeasureTypeVertical.VoltageMaximum -> max
        MeasureTypeVertical.VoltageMinimum -> min
        MeasureTypeVertical.VoltageRms -> rms(volts)
        MeasureTypeVertical.VoltageAverage -> volts.average()
    }?.takeIf { it.isFinite() }

    private fun level(upper: Boolean): Double {
        val span = max - min
        if (!(span > 0)) return if (upper) max else min
        val bins = IntArray(BINS)
        volts.forEach { bins[((it - min) / span * (BINS - 1)).toInt()]++ }
        val half = if (upper) BINS / 2 until BINS else 0 until BINS / 2
        val peak = half.maxByOrNull { bins[it] }!!
        if (bins[peak] * 20 < volts.size) return if (upper) max else min
        return volts.filter { ((it - min) / span * (BINS - 1)).toInt() == peak }.average()
    }

    private fun findEdges(): List<Edge> {
        if (!(amplitude > 0)) return emptyList()
        val mid = (high + low) / 2
        val band = amplitude * 0.1
        val found = mutableListOf<Edge>()
        var state = 0
        var lastCross = 0
        for (i in volts.indices) {
            if (i > 0 && (volts[i - 1] < mid) != (volts[i] < mid)) lastCross = i - 1
            val side = if (volts[i] > mid + band) 1 else if (volts[i] < mid - band) -1 else continue
            if (state != 0 && side != state) {
                found += Edge(lastCross, crossing(lastCross, mid), if (side > 0) Polarity.Positive else Polarity.Negative)
            }
            state = side
        }
        return found
    }

    /** The time the record crosses [level] between samples [i] and i + 1. */
    private fun crossing(i: Int, level: Double) = (i + (level - volts[i]) / (volts[i + 1] - volts[i])) * dt

    /** Mean time from the [from] level to the [to] level (fractions of the amplitude) around [list]'s edges. */
    private fun transition(list: List<Edge>, from: Double, to: Double): Double? {
        val start = low + amplitude * from
        val end = low + amplitude * to
        val up = to > from
        val times = list.mapNotNull { e ->
            val before = (e.index downTo 0).firstOrNull { if (up) volts[it] <= start else volts[it] >= start }
            val after = (e.index + 1 until volts.size).firstOrNull { if (up) volts[it] >= end else volts[it] <= end }
            if (before == null || after == null) null else crossing(after - 1, end) - crossing(before, start)
        }
        return times.takeIf { it.isNotEmpty() }?.average()
    }

    /** Mean time from an edge of [polarity] to the next edge. */
    private fun width(polarity: Polarity): Double? =
        edges.zipWithNext().filter { it.first.polarity == polarity }.map { it.second.time - it.first.time }
            .takeIf { it.isNotEmpty() }?.average()

    private fun percentOfPeriod(time: Double?) = period?.let { p -> time?.let { it / p * 100 } }

    private fun percentOfAmplitude(v: Double) = if (amplitude > 0) v / amplitude * 100 else null

    /** The samples of the whole periods between the first and the last like edge. */
    private fun cycles(): List<Double>? {
        val like = likeEdges ?: return null
        return volts.slice(ceil(like.first().time / dt).toInt() until ceil(like.last().time / dt).toInt())
    }

    private fun rms(values: List<Double>) = sqrt(values.sumOf { it * it } / values.size)

    private fun rms(values: DoubleArray) = rms(values.asList())

    private companion object {
        const val BINS = 100
    }
}
