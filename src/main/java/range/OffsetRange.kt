/*
 * Holds a lower and upper bound, read through Java-style getters.
 */
package range

data class OffsetRange(private val lower: Long, private val upper: Long) {
    fun lower(): Long = lower
    fun upper(): Long = upper
}
