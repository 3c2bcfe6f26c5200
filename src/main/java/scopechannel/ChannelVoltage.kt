package scopechannel

import calc.ScaleMath
import com.brinodex.instr.scope.Channel

/** Volts per AD count. */
fun Channel.pixelVoltage(): Double = ScaleMath.zoomScaleCountPerGrid(this)

fun Channel.pixelVoltagePv(): Double = pixelVoltage()
