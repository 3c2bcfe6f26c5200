/*
 * Converts between zero-based offsets and TimeScale values, counting from the ordinal of
 * timeScaleRange's first entry.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.TimeScale
import com.brinodex.util.rangeOf

internal fun timeScaleAt(i: Int) = TimeScale.values()[timeScaleRange.first.ordinal + i]

internal fun offsetOf(ts: TimeScale): Int {
    val (min, max) = rangeOf(
        timeScaleRange.first.ordinal,
        timeScaleRange.second.ordinal
    )

    // Throws if ts lies outside the range.
    require(ts.ordinal in min..max)

    return ts.ordinal -min
}
