package wave

import decode.Bus

/** What the device sends besides the channel waveforms: the two decode buses. */
interface WaveSource {
    val bus1: Bus
    val bus2: Bus
}
