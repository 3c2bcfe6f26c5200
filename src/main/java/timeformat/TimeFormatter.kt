package timeformat

import java.util.Locale

/** Times in ps as shown and typed: a number and one of ps, ns, us, ms, s. */
object TimeFormatter {
    class Time(val value: String, val unit: String)

    private val units = listOf("ps" to 1L, "ns" to 1_000L, "us" to 1_000_000L, "ms" to 1_000_000_000L, "s" to 1_000_000_000_000L)

    /** 2_500_000 gives ("2.50", "us"); times of 1000 s and more stay in seconds. */
    fun format(ps: Long): Time {
        val (unit, scale) = units.lastOrNull { Math.abs(ps) >= it.second } ?: units.first()
        return Time(String.format(Locale.US, "%.2f", ps.toDouble() / scale), unit)
    }

    /** "2.5us" or "2.5 us" gives 2_500_000; a number without unit is in ps; null when not a time. */
    fun parse(text: String): Long? {
        val t = text.trim()
        val (unit, scale) = units.filter { t.endsWith(it.first) }.maxByOrNull { it.first.length } ?: ("" to 1L)
        val number = t.removeSuffix(unit).trim().toDoubleOrNull() ?: return null
        return Math.round(number * scale)
    }
}
