package com.brinodex.instr.scope

import device.Device
import trigger.Trigger
import wave.WaveSource

/**
 * A Device that also exposes its trigger, measurement and wave source.
 */
interface ScopeDevice : Device {

    fun getEvents(): ChannelList<Channel>

    fun getTrigger(): Trigger

    fun getMeasure(): Measure

    fun getWaveSource(): WaveSource

}
