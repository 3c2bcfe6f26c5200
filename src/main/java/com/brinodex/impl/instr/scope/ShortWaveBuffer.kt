package com.brinodex.impl.instr.scope

import com.brinodex.instr.InstrScopeLog
import waveform.WaveData
import waveform.valueAt
import kotlin.math.roundToInt

/**
 * Averages and caches wave data.
 */
class ShortWaveBuffer {

    private var resetFlag = 0
    private var buffer: ShortArray = shortArrayOf()
    // The running average with its fraction, kept between frames; buffer holds it rounded.
    private var sums: FloatArray = floatArrayOf()
    var frameCount: Int = 1

    fun reset(skipCount: Int) {
        // A skipCount outside 0..5 becomes 0, meaning no calls are skipped. The flag counts how
        // many later smooth calls return the zeroed buffer untouched.
        this.resetFlag = if (skipCount in 0..5) skipCount else 0
        buffer.fill(0)
        sums.fill(0f)
        InstrScopeLog.Avg.logd("bufShort reset")
    }

    fun smooth(wave: WaveData): ShortArray {
        // Running average: new = (old*(n-1) + sample)/n. With n=4, old=100 and sample=200 this
        // gives (300+200)/4 = 125. With n=1 the output is just the new wave.
        val previousWeight = frameCount.toFloat() - 1

        // After a length change the new zeroed buffer is returned without averaging this wave, and
        // resetFlag is not consumed.
        if (this.buffer.size != wave.size()) {// 长度不一致时重新创建缓存
            InstrScopeLog.Avg.logd("bufShort create times $frameCount")
            this.buffer = ShortArray(wave.size())
            this.sums = FloatArray(wave.size())
        } else {
            if (this.resetFlag > 0) {
                InstrScopeLog.Avg.logd("bufShort resetFlag $resetFlag")
                this.resetFlag--
                return this.buffer
            } else {
                for (i in this.buffer.indices) {
                    this.sums[i] = (this.sums[i] * previousWeight + wave.valueAt(i)) / frameCount
                    this.buffer[i] = this.sums[i].roundToInt().toShort()//平均
                }
            }
        }
        return this.buffer
    }
}
