package wavedata

/**
 * AD samples of a peak-detect acquisition: each sample holds the lowest value in its low byte and
 * the highest in its high byte.
 */
class AdData(private val data: ShortArray) {
    fun size(): Int = data.size

    /** Limits both values of every sample to lower..upper. */
    fun applyRange(lower: Int, upper: Int) {
        for (i in data.indices) {
            val low = (data[i].toInt() and 0xFF).coerceIn(lower, upper)
            val high = (data[i].toInt() shr 8 and 0xFF).coerceIn(lower, upper)
            data[i] = (high shl 8 or low).toShort()
        }
    }

    internal fun at(i: Int): Short = data[i]

    fun copyData(): ShortArray = data.copyOf()

    class Builder(private val size: Int) {
        fun buildWith(data: ShortArray): AdData = AdData(data.copyOf(size))
    }
}

fun AdData.forEachPoint(action: (Int, Short) -> Unit) {
    for (i in 0 until size()) action(i, at(i))
}

class PixelData(val values: IntArray) {
    class Builder(private val size: Int) {
        fun build(): PixelData = PixelData(IntArray(size))
    }
}

operator fun PixelData.set(i: Int, v: Int) {
    values[i] = v
}
