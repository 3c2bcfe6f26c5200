package formats

import java.util.Locale

/** A hex bus value as shown: upper case with a 0x prefix, "" left empty. */
fun String.formatBusValue(): String = if (isEmpty()) this else "0x" + uppercase(Locale.US)
