package frames

import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.WaveTrace
import waveform.WaveData

/** One frame of channel waveforms, taken at [timeBaseIndex] in [scaleMode]. */
open class ChannelFrames(
    override val channels: List<ChannelData>,
    val timeBaseIndex: Int,
    val scaleMode: ScaleMode,
) : Acquisition

/** A channel's frame whose main and navigation traces both hold [samples]. */
fun channelData(index: Int, samples: ShortArray) =
    ChannelData(index, WaveTrace(WaveData(samples)), WaveTrace(WaveData(samples)))

/** Hands [channels] to the model as one frame, at its current time base and scale mode. */
fun ScopeModel.publish(channels: List<ChannelData>) =
    getAcquisitionEvents().accept(ChannelFrames(channels, acquisition.timeBaseIndex(), acquisition.scaleMode))
