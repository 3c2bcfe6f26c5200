package com.brinodex.vds.launch.ref.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import binding.observeBoolean
import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.model.RuntimeConfig

/**
 * The reference channel: [refEnabled] turns the feature on, [slot] picks Ref1..Ref4, and
 * [refSelected] is true while the picked reference is shown (started). The shown reference is
 * the one open Ref channel in RuntimeConfig.
 */
class RefChannelVM : ViewModel() {
    val refEnabled = ObservableBoolean(false)
    val refSelected = ObservableBoolean(false)
    val slot = ObservableInt(0)
    val refSwitchText = ObservableField("REF")
    val refSubInfoText = ObservableField("")

    private val refTypes = listOf(ChannelType.Ref1, ChannelType.Ref2, ChannelType.Ref3, ChannelType.Ref4)

    init {
        refEnabled.observeBoolean { apply() }
        refSelected.observeBoolean { apply() }
    }

    /** Picks slot 0..3 and shows it. */
    fun selectSlot(index: Int) {
        slot.set(index)
        apply()
        startRefChannel()
    }

    fun startRefChannel() {
        refEnabled.set(true)
        refSelected.set(true)
    }

    fun stopRefChannel() = refSelected.set(false)

    private fun apply() {
        val shown = refEnabled.get() && refSelected.get()
        refTypes.forEachIndexed { i, type ->
            val on = shown && i == slot.get()
            if (type in RuntimeConfig.openChannels != on) RuntimeConfig.setChannelEnabled(type, on)
        }
        refSwitchText.set(if (refEnabled.get()) refTypes[slot.get()].name else "REF")
        refSubInfoText.set(if (shown) "ON" else "OFF")
    }
}
