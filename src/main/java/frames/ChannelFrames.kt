package frames

import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.ScaleMode

/** One frame of channel waveforms, taken at [timeBaseIndex] in [scaleMode]. */
open class ChannelFrames(
    override val channels: List<ChannelData>,
    val timeBaseIndex: Int,
    val scaleMode: ScaleMode,
) : Acquisition
