package scopechannel

import calc.ScaleMath
import com.brinodex.instr.scope.Channel

/** Volts per AD count. */
fun Channel.pixelVoltage(): Double = ScaleMath.voltsPerCount(this)

/** Picovolts per AD count. */
fun Channel.pixelVoltagePv(): Double = pixelVoltage() * 1e12

/** The channel's AD [codes] in volts. */
fun Channel.volts(codes: ShortArray): DoubleArray {
    val offset = offset()
    val perCode = pixelVoltage()
    return DoubleArray(codes.size) { (codes[it] - offset) * perCode }
}
