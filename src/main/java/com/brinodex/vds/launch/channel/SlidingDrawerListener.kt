package com.brinodex.vds.launch.channel

import android.graphics.drawable.Drawable
import android.widget.Button
import com.brinodex.widget.SlidingWrapperView

/** Shows the slip-up icon on [button] while the drawer is open, the slip-down icon while closed. */
class SlidingDrawerListener(
    private val button: Button,
    private val slipUp: Drawable,
    private val slipDown: Drawable
) : SlidingWrapperView.OnSlidingDrawerListener {
    override fun onOpened(view: SlidingWrapperView) = button.setCompoundDrawables(null, slipUp, null, null)

    override fun onClosed(view: SlidingWrapperView) = button.setCompoundDrawables(null, slipDown, null, null)
}
