/*
 * Both directions divide or multiply by a per-pixel voltage, and ordinary channels also shift by
 * the channel offset, so voltageToPixel and pixelToVoltage invert each other apart from
 * truncation. The scope options are read once at construction, while the channel is looked up
 * again on each call.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.InstrContextLog
import com.brinodex.instr.scope.Channel
import scopechannel.pixelVoltage
import scopechannel.pixelVoltagePv

/**
 * 通道电压与像素坐标之间的换算
 * 通道 8、9 使用选项中的固定换算值，其余通道按通道自身的设置换算
 */
class ChannelScale(
    private val scope: ScopeModel,
    private val channelIndex: Int,
) {
    private val scopeOption = scope.options
    
    /**
     * 将电压值转换为像素坐标
     */
    fun voltageToPixel(volt: Double): Int {
        return when (channelIndex) {
            // Math channels have no offset term, so 0 V maps to pixel 0.
            8 -> volt / scopeOption.mathAPixelValue()
            9 -> volt / scopeOption.mathBPixelValue()
            else -> {
                val channel = getChannel()
                // Example: volt 1.0, pixelVoltage 0.25 and offset 10 give 4 + 10 = 14; toInt
                // truncates toward zero, so 13.9 becomes 13.
                volt / channel.pixelVoltage() + channel.offset()
            }
        }.toInt()
    }
    
    /**
     * 将像素坐标转换为电压值
     */
    fun pixelToVoltage(pixel: Int): Double {
        return when (channelIndex) {
            8 -> pixel.toDouble() * scopeOption.mathAPixelValue()
            9 -> pixel.toDouble() * scopeOption.mathBPixelValue()
            else -> {
                val channel = getChannel()
                InstrContextLog.Trg.apply {
                    logd("pix2LevelPV pix:$pixel")
                    logd("pix2LevelPV scopeChannel.offset:${channel.offset()}")
                    logd("pix2LevelPV pixVoltageDouble_pV:${channel.pixelVoltagePv()}")
                    logd("pix2LevelPV probeValue:${channel.probeValue()}")
                    logd("pix2LevelPV pixToPVoltDouble:${(pixel - channel.offset()) * channel.pixelVoltagePv()}")
                }
                (pixel - channel.offset()).toDouble() * channel.pixelVoltage()
            }
        }
    }
    
    /**
     * 获取对应的通道对象，索引超出通道数时取第一个通道
     */
    private fun getChannel(): Channel {
        return scope.getChannels().get(if (channelIndex < scopeOption.channelCount()) channelIndex else 0)
    }
}
