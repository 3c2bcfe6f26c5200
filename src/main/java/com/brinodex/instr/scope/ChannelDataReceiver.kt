package com.brinodex.instr.scope

import java.nio.ShortBuffer

/** Takes the samples of one acquisition, channel by channel, from [ScopeDevice.requestData]. */
interface ChannelDataReceiver {
    /** The channel indices wanted, in the order they are delivered. */
    fun channels(): List<Int>
    fun onStart() {}
    fun onChannelBegin(channelDataLength: Int, channelIndex: Int)
    fun onChannelData(data: ShortBuffer)
    fun onChannelEnd(channelIndex: Int) {}
    fun onComplete() {}
}

/** A receiver that writes what it takes to a file. */
interface ChannelDataWriter : ChannelDataReceiver

/** A span of record points: [pointCount] points from [startPoint]. */
class PointWindow(private val pointCount: Int, private val startPoint: Int) {
    fun pointCount(): Int = pointCount
    fun startPoint(): Int = startPoint
}
