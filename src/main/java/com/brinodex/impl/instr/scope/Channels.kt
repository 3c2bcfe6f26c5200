/*
 * Builds the scope's analog channels, each a ScopeChannel holding the vertical settings of one
 * input. Every ScopeChannel setter stores its value and posts a ChannelChangeEvent naming the
 * property, so subscribers re-read the channel; the Channel interface methods return these fields.
 */
package com.brinodex.impl.instr.scope

import api.EventBus
import com.brinodex.instr.scope.Channel
import com.brinodex.instr.scope.ChannelChangeEvent
import com.brinodex.instr.scope.ChannelChangeType
import com.brinodex.instr.scope.ChannelList
import com.brinodex.instr.scope.Coupling
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.util.UnitType

class Channels(scope: ScopeModel, count: Int) : ChannelList<Channel> {
    /**
     * Each channel is created once with the scope's options, so the list size stays at count.
     */
    override val list: List<ScopeChannel> = List(count) { ScopeChannel(scope.options) }

    override fun get(index: Int): ScopeChannel = list[index]

    /**
     * Indices of displayed channels in list order, e.g. [0, 2] when only the first and third are
     * shown.
     */
    override fun enabledChannels(): List<Int> = list.indices.filter { list[it].isDisplayed() }
}

/** One analog channel's vertical settings; changes post a [ChannelChangeEvent]. */
class ScopeChannel(private val option: ScopeOption) : Channel {
    /**
     * Starts mid-range: (0 + 400) / 2 = 200 counts with the default level range.
     */
    var offset = option.levelRange().let { (it.first + it.second) / 2 }
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Offset))
        }
    /**
     * Starts at the 1 V/div entry, index 9 of the volt scales.
     */
    var scaleIndex = option.voltScales().indexOf(1.0)
        set(value) {
            // Clamps to the scale list, so 20 becomes 12 (10 V/div); the event is posted even when
            // the value is unchanged, as with every setter here.
            field = value.coerceIn(option.voltScales().indices)
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Scale))
        }
    var display = true
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Display))
        }
    var probe = 1.0
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Probe))
        }
    var unit = UnitType.V
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Unit))
        }
    var coupling = Coupling.DC
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Coupling))
        }
    var inverted = false
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Invert))
        }
    /** Bandwidth limit in MHz; 0 is the full bandwidth. */
    var bandwidth = 0
        set(value) {
            field = value
            EventBus.post(ChannelChangeEvent(this, ChannelChangeType.Bandwidth))
        }

    override fun offset(): Int = offset
    override fun probeValue(): Double = probe
    override fun unit(): UnitType = unit
    override fun scaleIndex(): Int = scaleIndex
    override fun vertical(): ScopeOption = option
    override fun isDisplayed(): Boolean = display
    override fun coupling(): Coupling = coupling
    /**
     * The scale alone, without the probe factor; ScaleMath.voltPerGrid multiplies by the probe.
     */
    override fun voltsPerDiv(): Double = option.voltScales()[scaleIndex]
}
