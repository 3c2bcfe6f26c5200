package format

import java.util.Locale

object ValueFormatter {
    /** 1.5 gives "1.50", 0.25 gives "250.0m". */
    fun formatVolt(v: Double): String =
        if (v != 0.0 && Math.abs(v) < 1) String.format(Locale.US, "%.1fm", v * 1000) else String.format(Locale.US, "%.2f", v)

    /** A hex bus value as shown: upper case. */
    fun format(hex: String): String = hex.uppercase(Locale.US)
}
