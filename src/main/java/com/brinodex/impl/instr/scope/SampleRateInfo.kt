/*
 * Holds the settings and computed results of one sample-rate calculation for a time base and
 * memory depth, as an immutable value with field-by-field equality. sampleRate simply returns
 * theoryTime, and usablePoints is the only other field readable from outside.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.TimeBase
import java.math.BigDecimal

class SampleRateInfo(
    private val timePerGrid: TimeBase, private val memoryDepth: Int,
    private val screenTime: BigDecimal,
    private val theoryTime: Long,
    private val acqTime: Long,
    private val useFlag: Boolean,
    val usablePoints: Long,
    private val sampleCount: Long
) {
    /** Samples per second. */
    val sampleRate: Long get() = theoryTime

    override fun toString(): String {
        // acqTime, usablePoints and sampleCount are not printed, so unequal instances can print
        // identically.
        return "SR: scale=${timePerGrid.valuePS()} pS, mem=${NumberFormatUtil.formatInt(memoryDepth)}, scrTime=$screenTime, " +
                "theory=${NumberFormatUtil.formatLong(theoryTime)}, use=${if (useFlag) "-" else "the"}"
    }

    /**
     * Two instances are equal only when all eight constructor values match; screenTime uses
     * BigDecimal.equals, which also compares scale, so 1.0 and 1.00 count as different.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SampleRateInfo) return false

        if (timePerGrid != other.timePerGrid) return false
        if (memoryDepth != other.memoryDepth) return false
        if (screenTime != other.screenTime) return false
        if (theoryTime != other.theoryTime) return false
        if (acqTime != other.acqTime) return false
        if (useFlag != other.useFlag) return false
        if (usablePoints != other.usablePoints) return false
        if (sampleCount != other.sampleCount) return false

        return true
    }

    /**
     * Chains the same eight fields that equals compares, using the usual multiplier 31, so equal
     * instances always get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = timePerGrid.hashCode()
        // memoryDepth is an Int, so it is added directly without calling hashCode.
        result = 31 * result + memoryDepth
        result = 31 * result + screenTime.hashCode()
        result = 31 * result + theoryTime.hashCode()
        result = 31 * result + acqTime.hashCode()
        // The Boolean contributes 1 for true and 0 for false.
        result = 31 * result + (if (useFlag) 1 else 0)
        result = 31 * result + usablePoints.hashCode()
        result = 31 * result + sampleCount.hashCode()
        return result
    }


}
