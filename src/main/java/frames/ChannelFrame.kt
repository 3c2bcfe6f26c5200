package frames

import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.PixelMapper
import com.brinodex.instr.scope.ScaleMode

/**
 * One channel of a recorded frame: its samples (relative to [position]) in [main], the probe and
 * gain they were taken with, and [raw], the display codes the scope shows.
 */
class ChannelFrame(
    val channel: Int,
    val position: Int,
    val main: PixelMapper,
    val second: PixelMapper,
    val probe: Double,
    val raw: IntArray,
    val gain: Float,
) {
    fun toChannelData(): ChannelData {
        return channelData(channel, ShortArray(raw.size) { raw[it].toShort() })
    }
}

/** Recorded channel frames, published to the scope as one acquisition. */
class FrameBatch(frames: List<ChannelFrame>, timeBaseIndex: Int, mode: ScaleMode) :
    ChannelFrames(frames.map { it.toChannelData() }, timeBaseIndex, mode)
