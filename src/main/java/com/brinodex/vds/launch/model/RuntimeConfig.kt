/*
 * Keeps process-wide runtime display state in one singleton: channel enable flags, the selected
 * channel with its recency order, graph mode and work mode, plus plain flags and constants.
 * Changes to graph mode, selected channel, open channels and work mode are broadcast to
 * ChangeListener subscribers as a RuntimeConfigType tag, and listeners re-read the named property.
 * Graph mode lives on the device scope's measure scale mode, and scale mode switches reported by
 * the scope are forwarded as GraphMode notifications.
 */
package com.brinodex.vds.launch.model

import com.brinodex.base.ChannelType
import com.brinodex.base.GraphMode
import com.brinodex.instr.scope.AcquisitionChangeEvent
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.vds.launch.scope.DeviceScope
import event.ChangeListener
import common.DefaultConfig
import function.Consumer

object RuntimeConfig {

    var isInverted = false // 是否倒置当前通道
    var isReady = false                 //是否初始化完成

    /**
     * Only ScaleModeSwitch is relayed, so subscribers also hear of scale changes made directly on
     * the scope; other acquisition changes are ignored.
     */
    private fun onAcquisitionChange(event: AcquisitionChangeEvent) {
        when (event.type) {
            AcquisitionChangeType.ScaleModeSwitch -> {
                notifySubscribers(RuntimeConfigType.GraphMode)
            }
            else -> {
            }
        }
    }

    /**
     * Listeners are called one after another in registration order; the tag says what changed, not
     * the new value.
     */
    private fun notifySubscribers(changeEvent: RuntimeConfigType) {
        subscribers.forEach { it.onChange(changeEvent) }
    }

    private fun ScaleMode.toGraphMode(): GraphMode {
        return when (this) {
            ScaleMode.Normal -> GraphMode.Normal
            ScaleMode.Navigation -> GraphMode.Navigation
        }
    }

    private fun GraphMode.toScaleMode(): ScaleMode {
        return when (this) {
            GraphMode.Normal -> ScaleMode.Normal
            GraphMode.Navigation -> ScaleMode.Navigation
        }
    }


    var isMuted: Boolean = false
        set(value) {

            if (value != field) {
                field = value
            }
        }


    /**
     * Has no backing field, so reads always reflect the scope; the setter notifies even when the
     * mode is unchanged.
     */
    var graphMode: GraphMode
        get() = scopeModel.measure.scaleMode.toGraphMode()
        set(graphMode) {
            scopeModel.measure.scaleMode = graphMode.toScaleMode()
            notifySubscribers(RuntimeConfigType.GraphMode)
        }

    /**
     * Follows channelEnabled insertion order (CH1 to CH4, Math, Ref1 to Ref4), not selection
     * order.
     */
    val openChannels: List<ChannelType>
        get() = channelEnabled.filter { it.value }.map { it.key }

    private val channelEnabled = mutableMapOf(
            ChannelType.CH1 to true,
            ChannelType.CH2 to true,
            ChannelType.CH3 to true,
            ChannelType.CH4 to true,
            ChannelType.Math to false,
            ChannelType.Ref1 to false,
            ChannelType.Ref2 to false,
            ChannelType.Ref3 to false,
            ChannelType.Ref4 to false
    )


    // The most recently selected channel is kept at the end
    val channelOrder = mutableListOf<ChannelType>().apply {
        addAll(ChannelType.values())
    }

    fun setChannelEnabled(type: ChannelType, enable: Boolean) {
        channelEnabled[type] = enable

        // Disabling the selected channel moves selection to the open channel with the highest
        // index in channelOrder, the most recently selected one; e.g. with the order ending CH3,
        // CH2, CH1 and CH1 disabled, CH2 wins. With nothing open it falls back to CH1. The
        // SelectedChannel notice then fires before OpenChannelList, which is sent on every call
        // even if the flag did not change.
        if (type == selectedChannel && !enable) {
            selectedChannel = openChannels.sortedBy { channelOrder.lastIndexOf(it) }.let {
                if (it.isNotEmpty()) {
                    it.last()
                } else {
                    ChannelType.CH1
                }
            }
        }
        notifySubscribers(RuntimeConfigType.OpenChannelList)
    }

    var workMode: WorkMode = WorkMode.Real
        set(value) {
            if (value != field) {
                field = value
                notifySubscribers(RuntimeConfigType.WorkMode)
            }
        }

    /**
     * addSubscriber skips duplicates, so each listener is called at most once per change.
     */
    private val subscribers = arrayListOf<ChangeListener<RuntimeConfigType>>()

    fun addSubscriber(subscriber: ChangeListener<RuntimeConfigType>) {
        if (subscribers.contains(subscriber)) return
        subscribers.add(subscriber)
    }

    fun removeSubscriber(subscriber: ChangeListener<RuntimeConfigType>) {
        if (subscribers.contains(subscriber)) {
            subscribers.remove(subscriber)
        }
    }

    /**
     * Assigning the current channel neither reorders nor notifies; a new one moves to the end of
     * channelOrder, which setChannelEnabled relies on.
     */
    var selectedChannel: ChannelType = ChannelType.CH1
        set(value) {
            if (value != field) {
                field = value
                channelOrder.remove(value)
                channelOrder.add(value)
                notifySubscribers(RuntimeConfigType.SelectedChannel)
            }
        }

    private val scopeModel = DeviceScope.scope

    /**
     * Initializers run in declaration order, so scopeModel and subscribers exist before the
     * listener is registered; the initial CH1 value skips the setter, hence the manual move to the
     * end.
     */
    init {
        // Move the initially selected channel to the end of the order
        channelOrder.remove(selectedChannel)
        channelOrder.add(selectedChannel)
        scopeModel.onAcquisitionChange(Consumer { onAcquisitionChange(it) })
    }

    enum class RuntimeConfigType {
        GraphMode,
        SelectedChannel,
        OpenChannelList,
        WorkMode
    }

    enum class TYPE {
        cnlaunch,
        thinkcar,
        owon,

        max4cscopea,
        max4cscopeaBlue,
        bosch,
        auteltech,
        carscope,

    }

    enum class WorkMode {
        Real,
        Demo
    }


    val defaultConfig = DefaultConfig()

    val appName = "carscope"
    val fileExtension = ".wav"
}
