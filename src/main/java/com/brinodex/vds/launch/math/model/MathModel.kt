package com.brinodex.vds.launch.math.model

import api.ScopeModelInterface
import com.brinodex.base.ChannelType
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.instr.scope.TimeBase
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.DataEvent
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import event.ChangeListener
import fft.FftTables
import function.Consumer
import scopechannel.volts
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.cos
import kotlin.properties.Delegates

sealed class MathEvent {
    object Idle : MathEvent()
    class Reload(val type: ReloadType) : MathEvent()
    class Alpha(val value: Int) : MathEvent()
    class Color(val value: Int) : MathEvent()
}

enum class ReloadType { ALL, MATH, FFT, OTHER }

/** Math samples with the sampling (MSa/s, time base) of the frame they were computed from. */
class MathData(private val samples: ShortArray, private val header: Header) {
    fun samples(): ShortArray = samples
    fun header(): Header = header

    class Header(private val sampling: Sampling) {
        fun sampling(): Sampling = sampling
    }

    class Sampling(private val sampleRate: Double, private val timeBase: TimeBase) {
        fun sampleRate(): Double = sampleRate
        fun timeBase(): TimeBase = timeBase
    }
}

/**
 * The Math channel. Arithmetic mode combines two channels sample by sample, in volts, into codes of
 * the math channel A scale; FFT mode computes the amplitude spectrum of one channel through
 * [FftTables]. Both run on every frame the scope publishes while the channel is on.
 */
class MathModel(private val scope: ScopeModelInterface) {
    private val listeners = CopyOnWriteArrayList<ChangeListener<MathEvent>>()

    var isEnabled = false
    var mathType = MATHTYPE.MATH
    var firstSource = 0
    var secondSource = 1

    /** Index into [OPERATORS]. */
    var operator = 0
    var fftSource = 0

    /** 0 rectangular, 1 Hanning, 2 Hamming, 3 Blackman. */
    var fftWindow = 1
    var fftFrequency = 0
    var otherOption = 0
    var alpha by Delegates.observable(255) { _, old, new -> if (old != new) publish(MathEvent.Alpha(new)) }
    var colorIndex by Delegates.observable(0) { _, old, new -> if (old != new) publish(MathEvent.Color(new)) }

    /** The last computed math waveform, and the last spectrum (bins 0..n/2). */
    var waveform: ShortArray? = null
        private set
    var spectrum: IntArray? = null
        private set

    val isAvailable: Boolean
        get() = sources().all { ChannelType.values()[it] in RuntimeConfig.openChannels }
    val isOn: Boolean
        get() = isEnabled && isAvailable
    val label: String
        get() = if (mathType == MATHTYPE.FFT) "FFT(CH${fftSource + 1})"
        else "CH${firstSource + 1}${OPERATORS[operator]}CH${secondSource + 1}"
    val unitLabel: String
        get() = if (mathType == MATHTYPE.MATH && operator == 2) "V²" else if (mathType == MATHTYPE.MATH && operator == 3) "" else "V"

    init {
        scope.onWaveformChange(Consumer { onFrame(it) })
    }

    /** The last result (the spectrum in FFT mode) with the sampling it came from; null before any. */
    fun mathData(): MathData? {
        val samples = if (mathType == MATHTYPE.FFT) spectrum?.let { s -> ShortArray(s.size) { s[it].coerceIn(-32768, 32767).toShort() } } else waveform
        val sampling = MathData.Sampling((scope.acquisition as AcquisitionUpdater).sampleRate, scope.options.timeBases()[scope.acquisition.timeBaseIndex()])
        return samples?.let { MathData(it, MathData.Header(sampling)) }
    }

    /** Math codes are signed, so the trace's zero is code 0. */
    fun position(): Int = 0
    fun fftPointCount(): Int = spectrum?.size ?: 0
    fun fftStartPoint(): Int = 0

    fun subscribe(listener: ChangeListener<MathEvent>) {
        listeners += listener
    }

    fun unsubscribe(listener: ChangeListener<MathEvent>) {
        listeners -= listener
    }

    /** Applies the sources and operator: out-of-range values fall back to CH1, CH2 and +. */
    fun commit() {
        val count = scope.options.channelCount()
        if (firstSource !in 0 until count || secondSource !in 0 until count || operator !in OPERATORS.indices) {
            firstSource = firstSource.takeIf { it in 0 until count } ?: 0
            secondSource = secondSource.takeIf { it in 0 until count } ?: 1
            operator = operator.takeIf { it in OPERATORS.indices } ?: 0
            publish(MathEvent.Reload(ReloadType.MATH))
        }
    }

    private fun sources() = if (mathType == MATHTYPE.FFT) listOf(fftSource) else listOf(firstSource, secondSource)

    private fun publish(event: MathEvent) = listeners.forEach { it.onChange(event) }

    private fun onFrame(event: DataEvent) {
        if (!isOn || event.scope !== scope) return
        val channels = event.data.channels.associateBy { it.index }
        if (mathType == MATHTYPE.FFT) {
            channels[fftSource]?.let { spectrum = spectrumOf(it) }
        } else {
            val a = channels[firstSource] ?: return
            val b = channels[secondSource] ?: return
            waveform = combine(a, b)
        }
    }

    private fun volts(data: ChannelData): DoubleArray = scope.getChannels()[data.index].volts(data.main.waveform.toArray())

    private fun combine(first: ChannelData, second: ChannelData): ShortArray {
        val a = volts(first)
        val b = volts(second)
        val perCode = scope.options.mathAPixelValue()
        return ShortArray(minOf(a.size, b.size)) {
            val v = when (operator) {
                0 -> a[it] + b[it]
                1 -> a[it] - b[it]
                2 -> a[it] * b[it]
                else -> if (b[it] == 0.0) 0.0 else a[it] / b[it]
            }
            (v / perCode).coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort()
        }
    }

    /** Windowed spectrum of the largest power-of-two head of the samples, in counts. */
    private fun spectrumOf(data: ChannelData): IntArray {
        val codes = data.main.waveform.toArray()
        val offset = scope.getChannels()[data.index].offset()
        val n = Integer.highestOneBit(codes.size)
        val input = IntArray(n) { ((codes[it] - offset) * window(it, n)).toInt() }
        return IntArray(n / 2).also { FftTables.transformScaled(input, it, 1.0) }
    }

    private fun window(i: Int, n: Int): Double {
        val c = cos(2 * PI * i / (n - 1))
        return when (fftWindow) {
            1 -> 0.5 - 0.5 * c
            2 -> 0.54 - 0.46 * c
            3 -> 0.42 - 0.5 * c + 0.08 * cos(4 * PI * i / (n - 1))
            else -> 1.0
        }
    }

    companion object {
        val OPERATORS = listOf("+", "-", "×", "÷")

        val instance: MathModel by lazy { MathModel(DeviceScope.scope) }
    }
}
