package format

import java.util.Locale

object ValueFormatter {
    /** 1.5 gives "1.50", 0.25 gives "250.0m". */
    fun formatVolt(v: Double): String =
        if (v != 0.0 && Math.abs(v) < 1) String.format(Locale.US, "%.1fm", v * 1000) else String.format(Locale.US, "%.2f", v)

    /**
     * A rate as a number and an index into [units]: 19200 gives ("19.2", 1), 500000 gives
     * ("500", 1), 1000000 gives ("1", 2).
     */
    fun format(value: Long): Pair<String, Int> {
        var v = value.toDouble()
        var power = 0
        while (Math.abs(v) >= 1000 && power < units().lastIndex) {
            v /= 1000
            power++
        }
        return Pair(java.math.BigDecimal(v).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(), power)
    }

    fun units(): List<String> = listOf("", "k", "M")

    /** A hex bus value as shown: upper case. */
    fun format(hex: String): String = hex.uppercase(Locale.US)
}
