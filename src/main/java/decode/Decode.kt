package decode

import com.brinodex.instr.scope.decode.DecodeChangeType
import wave.WaveSource

/** A serial decode bus (S1 or S2). */
class Bus(val number: Int) {
    var isEnabled = false
}

class DecodeChangeEvent(val type: DecodeChangeType, val source: Any?)

interface DecoderApi : WaveSource {
    val first: Bus
    val second: Bus
    override val bus1: Bus get() = first
    override val bus2: Bus get() = second
}
