/*
 * Colours and marks the four channel buttons from the view models. Each button is first set from
 * its channel's enabled flag and from the selected channel, then follows their changes, posted to
 * the UI thread. A recording LiveData disables all four buttons while its value is true.
 */
package com.brinodex.vds.launch.channel

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import binding.observeBoolean
import binding.observeField
import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.carscope.scope.R
import theme.ChannelColors

/**
 * Keeps the CH1..CH4 buttons in step: the channel's colour while on, grey while off, marked
 * (activated) while it is the selected channel; the buttons take no taps while recording.
 */
class ChannelMenuBinder(
    layout: LinearLayout,
    channelManageVM: ChannelManageVM,
    recordVM: RecordViewModel,
    activityVM: MainActivityViewModel
) {
    /**
     * The order matches channelManageVM.channels and the colour list, so one index 0..3 addresses
     * the same channel in all three.
     */
    private val buttons: List<TextView> = listOf(
        R.id.channel_menu_ch1, R.id.channel_menu_ch2, R.id.channel_menu_ch3, R.id.channel_menu_ch4
    ).map { layout.findViewById(it) }

    private val colors = ChannelColors.palette.let {
        listOf(it.channel1Color(), it.channel2Color(), it.channel3Color(), it.channel4Color())
    }

    init {
        channelManageVM.channels.forEachIndexed { i, channel ->
            showEnabled(i, channel.enabled.get())
            channel.enabled.observeBoolean { on -> buttons[i].post { showEnabled(i, on) } }
        }
        showSelected(activityVM.selectedChannel.get())
        // Posting through the first button only serves to reach the UI thread; showSelected
        // updates all four.
        activityVM.selectedChannel.observeField { type -> buttons[0].post { showSelected(type) } }
        // observeForever has no lifecycle owner, so this observer stays registered; a null value
        // counts as not recording and leaves the buttons enabled.
        recordVM.recording.observeForever { recording ->
            buttons.forEach { it.isEnabled = recording != true }
        }
    }

    private fun showEnabled(index: Int, on: Boolean) {
        buttons[index].isSelected = on
        buttons[index].setTextColor(if (on) colors[index] else Color.GRAY)
    }

    private fun showSelected(type: ChannelType?) {
        // A null type, or one whose ordinal is 4 or more, leaves every button unmarked; ordinal 1
        // marks only the second button.
        buttons.forEachIndexed { i, button -> button.isActivated = type?.ordinal == i }
    }
}
