/*
 * Stand-in for the USB oscilloscope, which cannot be attached here: handed to the app as its
 * IoAdapter, it answers the commands the app sends with replies computed from four simulated
 * signals and a simulated serial bus.
 */
package simscope

import adapter.IoAdapter
import kotlin.math.PI
import kotlin.math.sin

class SimulatedScope(
    private val idn: String = "CARSCOPE VDS2064 SN20261216 V2.0",
    private val firmware: String = "1.4.2",
) : IoAdapter {
    var timeout = 0
        private set

    /** Advances with every waveform read, so consecutive frames move. */
    private var tick = 0

    override fun setTimeout(millis: Int) {
        timeout = millis
    }

    override fun query(command: String): String {
        val parts = command.trim().split(' ')
        return when (parts[0].uppercase()) {
            "*IDN?" -> idn
            ":SYSTEM:FIRMWARE?" -> firmware
            ":WAVEFORM:DATA?" -> waveform(parts[1].removePrefix("CH").toInt()).joinToString(",")
            ":BUS1:DATA?", ":BUS2:DATA?" -> busFrame(parts[0][4] - '0')
            else -> "ERR"
        }
    }

    /** 500 AD codes around 200: CH1 sine, CH2 square, CH3 triangle, CH4 sawtooth, 2 periods each. */
    private fun waveform(channel: Int): List<Int> {
        tick++
        return List(POINTS) { i ->
            val x = ((i + tick * 5) % (POINTS / 2)).toDouble() / (POINTS / 2)
            val unit = when (channel) {
                1 -> sin(2 * PI * x)
                2 -> if (x < 0.5) 1.0 else -1.0
                3 -> if (x < 0.5) 4 * x - 1 else 3 - 4 * x
                else -> 2 * x - 1
            }
            200 + (100 * unit).toInt()
        }
    }

    /** A LIN-style frame: sync byte, the bus number as ID, then a counter byte. */
    private fun busFrame(bus: Int) = "55 %02X %02X".format(bus, tick and 0xFF)

    private companion object {
        const val POINTS = 500
    }
}
