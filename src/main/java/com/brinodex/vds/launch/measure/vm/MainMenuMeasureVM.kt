/*
 * Holds the chosen measurements as an immutable list of MeasureItem and recomputes a
 * MeasureSelectItem for each one whenever the scope posts a frame or the choice changes. The
 * latest frame is kept in lastFrame. For each channel it becomes a WaveMeasure of volts with the
 * sample interval, which every entry then reads: one measure type, the edge delay from the delay
 * dialog's LiveData, or the phase from the phase dialog's. Dialog results arrive through the two
 * state objects, whose observers replace the single delay or phase entry. Results are published to
 * a LiveData from either thread.
 */
package com.brinodex.vds.launch.measure.vm

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.brinodex.base.ChannelType
import com.brinodex.instr.scope.DataEvent
import com.brinodex.measure.MeasureItem
import com.brinodex.measure.MeasureSelection
import com.brinodex.measure.algo.Order
import com.brinodex.measure.algo.WaveMeasure
import com.brinodex.measure.algo.horizontal.Polarity
import com.brinodex.measure.result.MeasureTypeHorizontal
import com.brinodex.measure.result.MeasureTypeVertical
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.measure.MeasureTypeKey
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import frames.ChannelFrames
import function.Consumer
import scopechannel.volts
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

data class PhaseChannelSelection(val firstChannel: Int, val secondChannel: Int)

/** An edge of a delay measurement, as the dialog offers it. */
enum class MeasureDelayChannelType { FirstRise, FirstFall, LastRise, LastFall }

/**
 * The edge a delay uses: which crossing (Order) in which direction (Polarity), as passed to
 * WaveMeasure.edge.
 */
data class MeasureDelayItem(val order: Order, val polarity: Polarity)

/** A delay from the chosen edge of the first channel to the chosen edge of the second. */
data class MeasureDelayParams(
    val firstChannel: Int,
    val firstItem: MeasureDelayItem,
    val secondChannel: Int,
    val secondItem: MeasureDelayItem
)

/** A line of the results box: what is measured on [channel] and its value in [unit], null when the record gives none. */
data class MeasureSelectItem(val channel: Int, val key: MeasureTypeKey, val value: Double?, val unit: String) {
    /** Four significant digits with an SI prefix, "----" without a value. */
    val text: String
        get() {
            val v = value ?: return "----"
            if (unit == "%" || unit == "°") return String.format(Locale.US, "%.1f%s", v, unit)
            // Engineering exponent, a multiple of 3 clamped to the p..G range; zero skips log10,
            // which would give negative infinity. E.g. 0.0025 V: log10 is -2.60, /3 floors to -1,
            // so exp is -3 and scaled is 2.5 with three decimals; prefix index 3 gives 2.500mV.
            val exp = if (v == 0.0) 0 else (floor(log10(abs(v)) / 3).toInt() * 3).coerceIn(-12, 9)
            val scaled = v / 10.0.pow(exp)
            // Decimals shrink as the integer part grows, keeping four significant digits: 2.500,
            // 25.00, 250.0.
            val decimals = if (abs(scaled) >= 100) 1 else if (abs(scaled) >= 10) 2 else 3
            return String.format(Locale.US, "%.${decimals}f%s%s", scaled, PREFIXES[exp / 3 + 4], unit)
        }

    private companion object {
        val PREFIXES = listOf("p", "n", "µ", "m", "", "k", "M", "G")
    }
}

/** The delay dialog's choice; the dialog opens with it. */
class MeasureDelayState {
    var firstChannel = 0
    var firstType = MeasureDelayChannelType.FirstRise
    var secondChannel = 1
    var secondType = MeasureDelayChannelType.FirstRise
    /**
     * The dialog's edge type for each order and polarity pair; the getValue calls in delayObserver
     * throw for a pair missing here.
     */
    val items = mapOf(
        MeasureDelayItem(Order.First, Polarity.Positive) to MeasureDelayChannelType.FirstRise,
        MeasureDelayItem(Order.First, Polarity.Negative) to MeasureDelayChannelType.FirstFall,
        MeasureDelayItem(Order.Last, Polarity.Positive) to MeasureDelayChannelType.LastRise,
        MeasureDelayItem(Order.Last, Polarity.Negative) to MeasureDelayChannelType.LastFall
    )
    /**
     * Setting this runs delayObserver, which records the choice and makes the delay entry measure
     * from firstChannel.
     */
    val liveParams = MutableLiveData<MeasureDelayParams>()

    fun selectFirstChannel(ch: Int) {
        firstChannel = ch
    }
}

/** The phase dialog's channel pair. */
class PhaseChannelState {
    var firstChannel = 0
        private set
    var secondChannel = 1
        internal set
    /**
     * Setting this makes phaseObserver replace the phase entry; publishResults reads the pair back
     * from here.
     */
    val phaseSelection = MutableLiveData<PhaseChannelSelection>()

    fun selectFirstChannel(ch: Int) {
        firstChannel = ch
    }
}

/**
 * The measurements chosen on the measure page and their values, computed from every frame the
 * scope posts. Channels are ChannelType ordinals; CH1-CH4 are measured from the frame, Math from
 * the math channel's waveform while it is on; other channels have no values.
 */
class MainMenuMeasureVM : ViewModel() {
    private val scope = DeviceScope.scope

    /**
     * Always replaced with a new list, never mutated. It is volatile because publishResults also
     * runs from the frame callback, which may be off the main thread.
     */
    @Volatile
    private var items: List<MeasureItem> = emptyList()

    /**
     * Kept so that choosing or removing an entry recomputes values without waiting for the next
     * frame.
     */
    @Volatile
    private var lastFrame: DataEvent? = null
    private val chosen = MutableLiveData<List<MeasureItem>>(emptyList())
    private val results = MutableLiveData<List<MeasureSelectItem>>(emptyList())

    /**
     * chosen changes only in notifyMeasureSelectsChanged, so it can lag behind items after a
     * silent removal or a clear.
     */
    val measureSelectListLiveData: LiveData<List<MeasureItem>> get() = chosen
    val measureSelectList: List<MeasureItem> get() = items

    /** More may be chosen while the box has room. */
    val isMeasureEnabled: Boolean get() = items.size < MAX_MEASURES
    val displayChannelTypes: List<ChannelType> get() = RuntimeConfig.openChannels
    var selectedChannel = RuntimeConfig.selectedChannel.ordinal
        private set
    val delayChannelState = MeasureDelayState()
    val phaseChannelState = PhaseChannelState()

    private val frameSubscription = scope.onWaveformChange(Consumer {
        lastFrame = it
        publishResults()
    })
    /**
     * Maps the posted edges back to the dialog types so the dialog reopens with them, records the
     * second channel, then points the delay entry at the first channel.
     */
    private val delayObserver = Observer<MeasureDelayParams> { p ->
        delayChannelState.firstType = delayChannelState.items.getValue(p.firstItem)
        delayChannelState.secondChannel = p.secondChannel
        delayChannelState.secondType = delayChannelState.items.getValue(p.secondItem)
        replace(MeasureTypeKey.DelayKey, p.firstChannel)
    }
    private val phaseObserver = Observer<PhaseChannelSelection> {
        phaseChannelState.secondChannel = it.secondChannel
        replace(MeasureTypeKey.PhaseKey, it.firstChannel)
    }

    /**
     * observeForever has no lifecycle owner, so onCleared must remove both observers.
     */
    init {
        delayChannelState.liveParams.observeForever(delayObserver)
        phaseChannelState.phaseSelection.observeForever(phaseObserver)
    }

    fun selectChannel(index: Int) {
        selectedChannel = index
    }

    fun addMeasure(selection: MeasureSelection) {
        val item = MeasureItem(selection.channel, MeasureTypeKey.HorizontalOrVerticalKey(selection.measureType))
        // An equal entry is not added twice, and nothing is added once MAX_MEASURES are chosen.
        if (isMeasureEnabled && item !in items) {
            items = items + item
            notifyMeasureSelectsChanged()
        }
    }

    /** Removes [item]; [silent] leaves the lists unpublished, for a caller that notifies itself. */
    fun removeMeasure(item: MeasureItem, silent: Boolean) {
        items = items - item
        if (!silent) notifyMeasureSelectsChanged()
    }

    fun clearMeasureSelects() {
        items = emptyList()
    }

    fun notifyMeasureSelectsChanged() {
        // This uses setValue, so the call must run on the main thread.
        chosen.value = items
        publishResults()
    }

    fun selectList(): LiveData<List<MeasureSelectItem>> = results

    /** The one delay (or phase) entry now measures from [channel]. */
    private fun replace(key: MeasureTypeKey, channel: Int) {
        // Dropping every entry with the same key keeps at most one delay and one phase entry; the
        // new one goes last.
        items = items.filter { it.key != key } + MeasureItem(channel, key)
        notifyMeasureSelectsChanged()
    }

    private fun publishResults() {
        val frame = lastFrame
        val measures = HashMap<Int, WaveMeasure?>()
        // Each channel is measured at most once per pass, even when several entries use it. A null
        // result is measured again on each lookup, since getOrPut treats null as absent.
        val of = { ch: Int -> measures.getOrPut(ch) { frame?.let { measure(it, ch) } } }
        val list = items.map { item ->
            when (val key = item.key) {
                is MeasureTypeKey.HorizontalOrVerticalKey -> {
                    val type = key.measureType
                    // Overshoot and Preshoot match before the MeasureTypeVertical branch, so they
                    // read % rather than the channel's unit. Horizontal types not named here read
                    // s.
                    val unit = when (type) {
                        MeasureTypeHorizontal.Frequency -> "Hz"
                        MeasureTypeHorizontal.DutyCyclePositive, MeasureTypeHorizontal.DutyCycleNegative,
                        MeasureTypeVertical.Overshoot, MeasureTypeVertical.Preshoot -> "%"
                        is MeasureTypeVertical, MeasureTypeHorizontal.CycleRms, MeasureTypeHorizontal.CycleMean -> unitOf(item.channel)
                        else -> "s"
                    }
                    MeasureSelectItem(item.channel, key, of(item.channel)?.value(type), unit)
                }
                MeasureTypeKey.DelayKey -> {
                    val p = delayChannelState.liveParams.value
                    val first = p?.let { of(it.firstChannel)?.edge(it.firstItem.order, it.firstItem.polarity) }
                    val second = p?.let { of(it.secondChannel)?.edge(it.secondItem.order, it.secondItem.polarity) }
                    // Delay is the second edge time minus the first; missing dialog parameters,
                    // channel data or an edge give no value.
                    MeasureSelectItem(item.channel, key, if (first != null && second != null) second - first else null, "s")
                }
                MeasureTypeKey.PhaseKey -> {
                    val p = phaseChannelState.phaseSelection.value
                    val second = p?.let { of(it.secondChannel) }
                    MeasureSelectItem(item.channel, key, second?.let { of(p.firstChannel)?.phaseOf(it) }, "°")
                }
            }
        }
        // The frame callback may call this off the main thread, where setValue is not allowed, so
        // it posts instead.
        if (Looper.myLooper() == Looper.getMainLooper()) results.value = list else results.postValue(list)
    }

    /**
     * Indices at or past the device's channel count read V.
     */
    private fun unitOf(channel: Int) =
        if (channel < scope.options.channelCount()) scope.getChannels()[channel].unit().name else "V"

    private fun measure(event: DataEvent, channel: Int): WaveMeasure? {
        val options = scope.options
        // A ChannelFrames frame carries the time base it was captured with; other frames use the
        // current one.
        val timeBase = (event.data as? ChannelFrames)?.timeBaseIndex ?: scope.acquisition.timeBaseIndex()
        // Seconds per sample: the grid's time in ps, times 1e-12, divided by pixelsPerGrid. E.g. 1
        // µs per grid over 50 pixels gives 20 ns.
        val dt = options.timeBases()[timeBase].valuePS() * 1e-12 / options.pixelsPerGrid()
        val volts = if (channel == ChannelType.Math.ordinal) {
            // Math is measured only in arithmetic mode while it is on; multiplying the codes by
            // mathAPixelValue undoes the division MathModel.combine applied.
            MathModel.instance.takeIf { it.isOn && it.mathType == MATHTYPE.MATH }?.waveform
                ?.let { w -> DoubleArray(w.size) { w[it] * options.mathAPixelValue() } }
        } else {
            event.data.channels.firstOrNull { it.index == channel }?.let { scope.getChannels()[channel].volts(it.main.waveform.toArray()) }
        }
        return volts?.let { WaveMeasure(it, dt) }
    }

    /** The measurements of [channel] in the last frame; null before the first frame. */
    fun lastMeasure(channel: Int): WaveMeasure? = lastFrame?.let { measure(it, channel) }

    override fun onCleared() {
        // Releases the frame subscription and the two forever observers registered in the
        // initializer.
        frameSubscription.unsubscribe()
        delayChannelState.liveParams.removeObserver(delayObserver)
        phaseChannelState.phaseSelection.removeObserver(phaseObserver)
    }

    private companion object {
        const val MAX_MEASURES = 8
    }
}
