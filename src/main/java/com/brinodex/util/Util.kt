package com.brinodex.util

import range.OffsetRange

enum class UnitType { V, A }

class Stopwatch {
    private var startNanos = System.nanoTime()
    private var stopNanos = -1L

    fun start() = reset()

    fun reset() {
        startNanos = System.nanoTime()
        stopNanos = -1L
    }

    fun stop() {
        stopNanos = System.nanoTime()
    }

    /** Milliseconds from the last start to the stop, or to now while running. */
    fun elapsed(): Long = ((if (stopNanos < 0) System.nanoTime() else stopNanos) - startNanos) / 1_000_000
}

class Bounds {
    /** Screen pixels start until end. */
    class Pixels(val min: Int, val max: Int) {
        fun length(): Int = max - min
    }

    class Values(val min: Int, val max: Int) {
        fun lower(): Int = min
        fun upper(): Int = max
    }
}

object LookupUtil {
    fun toRange(r: Pair<Int, Int>): IntRange = r.first..r.second
    fun coerce(v: Int, table: IntRange): Int = v.coerceIn(table)
    fun coerceInRange(r: OffsetRange, v: Long): Long = LongRange(r.lower(), r.upper()).clamp(v)
}

fun LongRange.clamp(v: Long): Long = v.coerceIn(this)

fun clampInRange(r: LongRange, v: Long): Long = r.clamp(v)

fun giga(n: Int): Long = n * 1_000_000_000L

fun mega(n: Int): Long = n * 1_000_000L

fun rangeOf(a: Int, b: Int): Pair<Int, Int> = Pair(minOf(a, b), maxOf(a, b))

/** Pixel rows of a peak-detect sample (see wavedata.AdData): lowest, middle and highest value. */
fun toLowPixel(sample: Short): Int = sample.toInt() and 0xFF

fun toHighPixel(sample: Short): Int = sample.toInt() shr 8 and 0xFF

fun toMidPixel(sample: Short): Int = (toLowPixel(sample) + toHighPixel(sample)) / 2

fun sleep(millis: Long) = Thread.sleep(millis)

/** The first key that maps to [value] (a reverse lookup), or null. */
fun <K, V> Map<K, V>.lookup(value: V): K? = entries.firstOrNull { it.value == value }?.key
/** The AD count at which a recorded waveform offset puts the channel's zero. */
val Int.channelOffset: Int
    get() = this

fun Int.clamp(min: Int, max: Int): Int = coerceIn(min, max)

/** The entry of [list] nearest to [value] (or [value] itself when the list is empty). */
fun lookupValue(list: List<Long>, value: Long): Long = list.minByOrNull { kotlin.math.abs(it - value) } ?: value
