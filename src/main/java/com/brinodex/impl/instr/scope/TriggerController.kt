/*
 * Keeps the trigger level for one channel both as a pixel code and as a voltage, converting
 * between the two with ChannelScale. Each level change stores a clamped code and signals a subject
 * that is sampled every 20 ms, so postCallback runs at most once per window. followChannelScale
 * and followChannelOffset recompute the code from the stored levelVolt after the channel's scale
 * or offset changes.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.InstrContextLog
import com.brinodex.instr.scope.Channel
import com.brinodex.util.LookupUtil
import calc.ScaleMath
import callback.ActionCallback
import format.ValueFormatter
import state.ScopeState
import trigger.Trigger
import java.util.concurrent.TimeUnit

internal class TriggerController(
    private val scope: ScopeModel,
    val scopeIndex: Int,
    private val postCallback: ActionCallback<ScopeState>
) :
    Trigger {

    private val option = scope.options

    // 事件处理非常频繁，使用事件拆分，降低不必要的处理。
    private val subject = io.reactivex.subjects.PublishSubject.create<Any>()
    private val converter: ChannelScale

    init {
        subject.sample(20, TimeUnit.MILLISECONDS)
            .subscribe { postCallback.invoke() }

        // Initializers run in declaration order, and this block comes before the levelVolt
        // initializer, which needs converter.
        converter = ChannelScale(scope, scopeIndex)
    }

    private fun currentChannel(): Channel {
        val channelList = channelList()
        val index =
            if (scopeIndex < option.channelCount()) scopeIndex else 0
        return channelList[index]
    }

    private fun channelList(): Channels {
        return scope.getChannels()
    }


    private fun formatLevel(pixel: Int): String {
        val volt = converter.pixelToVoltage(pixel)
        val currentChannel = currentChannel()
        // Formats the converted voltage and appends the unit name of the current channel.
        return "${ValueFormatter.formatVolt(volt)}${currentChannel.unit().name}"
    }

    /**
     * The starting code 150 is not passed through clampLevel.
     */
    private var levelCode = 150

    override var levelVolt = converter.pixelToVoltage(levelCode)

    private val levelTable = LookupUtil.toRange(option.levelRange())


    /**
     * 触发电平
     * */
    override var level: Int
        get() = levelCode
        set(pixel) {
            // levelVolt is converted from the pixel as given, before updateLevel clamps the stored
            // code.
            levelVolt = converter.pixelToVoltage(pixel)
            updateLevel(pixel)
            InstrContextLog.Trg.logd("scopeTrigger:$pixel  $levelVolt")
        }

    override fun updateLevel(pixel: Int) {
        levelCode = clampLevel(pixel)
        // The sampled subject then runs postCallback at most once per 20 ms burst.
        subject.onNext(0)
    }

    override fun setLevelVoltAndUpdate(value: Double) {
        // The voltage is stored exactly as passed, not recomputed from the clamped code.
        updateLevel(toLevel(value))
        levelVolt = value
    }

    override val levelText: String
        /**
         * 触发电平文本信息
         * */
        get() = formatLevel(level)

    override fun clampLevel(level: Int): Int {
        // levelTable is built from option.levelRange when the instance is created.
        return LookupUtil.coerce(level, levelTable)
    }


    override fun followChannelScale() {
        // 通道缩放会导致 LSB 发生变化
        // 换算后再设触发。
        val channel = currentChannel()
        // Volts per count is volts per grid divided by counts per grid: 1 V per grid with 25
        // counts gives 0.04 V.
        val zoomScaleLSB = ScaleMath.voltPerGrid(channel, channel.scaleIndex()) / channel.vertical().countPerGrid()
        InstrContextLog.Trg.logd("pixFollowChannelScale: levelVolt:$levelVolt")
        InstrContextLog.Trg.logd("pixFollowChannelScale: Voltage:$zoomScaleLSB")
        InstrContextLog.Trg.logd("pixFollowChannelScale: offset:${channel.offset()}")
        // With levelVolt 0.2 and 0.04 V per count the quotient truncates to 5, so an offset of 100
        // gives a new level of 105.
        val newLevel = channel.offset() + (levelVolt / zoomScaleLSB).toInt()
        updateLevel(clampLevel(newLevel))
    }

    /**
     *  简单思路如下 改变电平时充当，在不调整偏移时刻 level -> volt -> level
     *  通道偏移发生改变时，更改对应的电平值使其始终维持在一个相对与屏幕的固定点上
     */
    override fun followChannelOffset() {
        val channel = currentChannel()
        val zoomScaleLSB = ScaleMath.voltsPerCount(channel)

        // Here the offset and the quotient are added as Doubles and truncated once, whereas
        // followChannelScale truncates the quotient before adding.
        val newLevel = (currentChannel().offset() + (levelVolt / zoomScaleLSB)).toInt()
        updateLevel(clampLevel(newLevel))
    }

    fun toLevel(volt: Double): Int {
        // Delegates to ChannelScale for the current channel and returns the result unclamped.
        return converter.voltageToPixel(volt)
    }


}
