/*
 * Builds exactly four ChannelViewModels, pairing the first four ChannelType values with the
 * scope's first four channels by index, and reports whether the app runs in demo mode.
 */
package com.brinodex.vds.launch.channel.vm

import androidx.lifecycle.ViewModel
import com.brinodex.base.ChannelType
import com.brinodex.impl.instr.scope.ScopeChannel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope

/** The view models of CH1..CH4, over the scope's channels. */
class ChannelManageVM : ViewModel() {
    val channels: List<ChannelViewModel> = List(4) {
        ChannelViewModel(ChannelType.values()[it], DeviceScope.scope.getChannels()[it] as ScopeChannel)
    }

    fun isDemo(): Boolean = RuntimeConfig.workMode == RuntimeConfig.WorkMode.Demo
}
