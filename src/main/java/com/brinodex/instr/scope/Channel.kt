package com.brinodex.instr.scope

import com.brinodex.util.UnitType

interface Channel {
    /** AD count of 0 V. */
    fun offset(): Int
    fun probeValue(): Double
    fun unit(): UnitType
    fun scaleIndex(): Int
    fun vertical(): ScopeOption
    fun isDisplayed(): Boolean
    fun coupling(): Coupling

    /** Volts per grid at probe X1, one of [ScopeOption.voltScales]. */
    fun voltsPerDiv(): Double
}

interface ChannelList<T> {
    val list: List<T>
    operator fun get(index: Int): T
    fun enabledChannels(): List<Int>
}

class ChannelChangeEvent(val channel: Channel, val type: ChannelChangeType)

enum class ChannelChangeType { Display, Scale, Offset, Probe, Unit, Coupling, Invert, Bandwidth }
