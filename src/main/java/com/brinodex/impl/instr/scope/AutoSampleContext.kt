/*
 * Picks the first DeepLen, in declaration order, whose value reaches timeScale × topSample ×
 * horizontalGrids (truncated to Long), falling back to DeepLen.L10M; get returns that choice.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.DeepLen
import function.Supplier
import java.math.BigDecimal

data class AutoSampleContext(
    val timeScale: BigDecimal,
    val topSample: Long,
    val horizontalGrids: Int,
    val theoryDepth: BigDecimal = timeScale.multiply(BigDecimal(topSample * horizontalGrids)),
    val depth: DeepLen = DeepLen.values().firstOrNull {
        it.value >= theoryDepth.toLong()
    } ?: DeepLen.L10M,
) : Supplier<DeepLen> {
    override fun get(): DeepLen = depth
}
