/*
 * Shows or hides a channel-select view over the screen. show pre-checks the current selection and
 * lists the channels from channelList, and each pick writes straight to selectedChannel without
 * hiding the view.
 */
package com.brinodex.vds.launch.mainActivity

import android.view.View
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.widget.ChannelSelectView2
import com.brinodex.widget.AbstractChannelSelectView

/** The floating channel picker: offers the open channels and makes the picked one the selected channel. */
class ChannelSelectPopupManager(private val view: ChannelSelectView2, private val viewModel: MainActivityViewModel) {
    init {
        view.setOnCheckedChangeListener(AbstractChannelSelectView.OnChannelCheckedChangeListener {
            viewModel.selectedChannel.set(it)
        })
    }

    fun show() {
        viewModel.selectedChannel.get()?.let { view.setCheckedType(it) }
        // A null list shows no channels.
        view.setDisplayChannelTypes(viewModel.channelList.get() ?: emptyList())
        view.visibility = View.VISIBLE
        view.bringToFront()
    }

    fun dismiss() {
        view.visibility = View.GONE
    }
}
