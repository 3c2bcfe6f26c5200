/*
 * Computes sampling figures from the current scope settings. createAutoContext builds an
 * AutoSampleContext from the selected time base, and sampleRateInfo derives the sample rate and
 * usable point count from a depth. Both default their top sample to defaultTopSample, which maps
 * the enabled channel indices to one of three rates. Settings and options are fetched from the
 * device on every access.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.DeepLen
import com.brinodex.instr.scope.ScopeDevice
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.instr.scope.ScopeSettings
import com.brinodex.util.giga
import com.brinodex.util.mega
import java.math.BigDecimal

/**
 * 用于构建采样深度上下文的工具
 */
class SampleContextFactory(
    private val scope: ScopeDevice,
) {

    /**
     * 可使用的主机支持采样点数；
     * 单一模式：1
     * 双通道：500
     * 四通道：250
     */
    private val sampleTimes: List<Long> = listOf(giga(1), mega(500), mega(250))

    private val measure: ScopeSettings
        get() = scope.settings

    private val option: ScopeOption
        get() = scope.options

    /**
     * 以当前开启通道对应的最高采样数为默认
     */
    fun createAutoContext(topSample: Long = defaultTopSample()): AutoSampleContext {
        // 推荐采样深度
        val timeScale = option.timeBases()[measure.timeBaseIndex()].timeScale()
        return AutoSampleContext(timeScale, topSample, option.horizontalGrids())
    }

    /**
     * 当前的采样率信息
     */
    fun sampleRateInfo(
        scopeOption: ScopeOption = option,
        timeBaseIndex: Int = measure.timeBaseIndex(),
        deepLen: DeepLen = option.deepLens()[measure.deepLenIndex()],
        topSample: Long = defaultTopSample(),
    ): SampleRateInfo {
        val depth = deepLen.value // 当前设置的点数

        val timeScaleL = scopeOption.timeBases()[timeBaseIndex].timeScale() //时间刻度
        val horizontalGrids = scopeOption.horizontalGrids()  //水平刻度数

        val totalTimeDuration = timeScaleL * BigDecimal(horizontalGrids)  // 总时长
        // divide without a MathContext throws ArithmeticException when the quotient has no exact
        // decimal form, and toLong drops any fraction. Example: depth 1,000,000 over 0.001 × 10 =
        // 0.01 gives 100,000,000.
        val sampRateL = BigDecimal(depth).divide(totalTimeDuration).toLong() //采样率
        val sampRateL2 = if (sampRateL == 200_000_000L) 125_000_000L else sampRateL //硬件最高采样率

        // 可用点数
        val canUseDepth = sampRateL2 >= topSample
        // The usable count is the smaller of topSample and the rate: a rate at or above topSample
        // is capped to topSample.
        val canUseDepthL = if (canUseDepth) topSample else sampRateL2 // 可使用点数

        val timeNsL = canUseDepthL * (scopeOption.timeBases()[timeBaseIndex].timeValue() / 1000)
        val timeSL = timeNsL * scopeOption.horizontalGrids() / 1000_000_000

        return SampleRateInfo(
            scopeOption.timeBases()[timeBaseIndex],
            depth,
            totalTimeDuration,
            sampRateL2,
            topSample,
            canUseDepth,
            canUseDepthL,
            timeSL,
        )
    }

    /**
     * 按已开启的通道取最高采样数
     */
    fun defaultTopSample(): Long {
        return scope.getChannels().enabledChannels().let(::topSampleFor)
    }

    fun topSampleFor(enableChannels: List<Int>): Long {
        // Example: [0, 1] or [2, 3] gives index 1, and any other pair such as [0, 2] gives 2. One
        // channel gives 0, and an empty list or three or more channels give 2.
        val topSampleIndex = when (enableChannels.size) {
            1 -> 0 //单一模式
            2 ->//双通道
                if (enableChannels.contains(0) && enableChannels.contains(1) || enableChannels.contains(2) && enableChannels.contains(
                        3
                    )
                ) 1 else 2
            else -> 2 //四通道
        }
        return if (topSampleIndex >= 0) {
            sampleTimes[topSampleIndex]
        } else 0
    }
}
