package calc

import com.brinodex.instr.scope.AcquisitionSettings
import com.brinodex.instr.scope.Channel

object OffsetMath {
    /** The acquisition's horizontal time offset, in ps. */
    fun offsetTime(acquisition: AcquisitionSettings): Long = acquisition.timeOffset()
}

object ScaleMath {
    fun voltPerGrid(channel: Channel, scaleIndex: Int): Double =
        channel.vertical().voltScales()[scaleIndex] * channel.probeValue()

    /** Volts per AD count at the channel's current scale. */
    fun voltsPerCount(channel: Channel): Double =
        voltPerGrid(channel, channel.scaleIndex()) / channel.vertical().countPerGrid()
}
