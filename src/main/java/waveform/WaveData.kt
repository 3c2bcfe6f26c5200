/*
 * Holds one waveform's samples. setData and toArray copy, so arrays passed in or out stay
 * separate, but the constructor keeps the array it is given.
 */
package waveform

/** One waveform's samples. */
class WaveData(private var data: ShortArray) {
    fun size(): Int = data.size

    fun setData(values: ShortArray) {
        data = values.copyOf()
    }

    fun toArray(): ShortArray = data.copyOf()

    internal fun at(i: Int): Short = data[i]
}

fun WaveData.valueAt(i: Int): Short = at(i)
