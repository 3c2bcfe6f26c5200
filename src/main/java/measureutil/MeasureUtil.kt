package measureutil

import com.brinodex.instr.scope.Channel
import com.brinodex.instr.scope.Measure
import com.brinodex.vds.launch.scope.DeviceScope
import scopechannel.pixelVoltagePv

/** Picoseconds between two record points at the measure's time base and depth. */
fun timePerPoint(m: Measure): Double {
    val option = DeviceScope.scope.options
    return option.timeBases()[m.timeBaseIndex()].valuePS().toDouble() * option.horizontalGrids() / m.pointCount()
}

/** How the frame was triggered: 0 auto (free running), 1 single. */
fun triggerMode(m: Measure): Int = if (DeviceScope.scope.getTrigger().single) 1 else 0

/** Picovolts per AD count of [ch]. */
fun voltFactor(ch: Channel): Double = ch.pixelVoltagePv()

/** The horizontal time offset, in record points. */
fun horizontalOffset(m: Measure): Double = (m.pointCount() / 2 - m.offset()).toDouble()
