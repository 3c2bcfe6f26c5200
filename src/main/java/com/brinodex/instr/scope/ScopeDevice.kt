package com.brinodex.instr.scope

import device.Device
import triggers.ScopeTrigger
import wave.WaveSource

/**
 * A Device that also exposes its trigger, measurement and wave source.
 */
interface ScopeDevice : Device {
    val options: ScopeOption
    val settings: ScopeSettings

    fun getChannels(): ChannelList<Channel>

    fun getTrigger(): ScopeTrigger

    val measure: Measure

    val waveSource: WaveSource

    val horizontal: Horizontal

    /** Hands the latest acquisition (or, before any, the next one) to [receiver]. */
    fun requestData(receiver: ChannelDataReceiver)

}
