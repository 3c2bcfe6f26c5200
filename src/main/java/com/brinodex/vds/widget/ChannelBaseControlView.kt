package com.brinodex.vds.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.carscope.scope.R

/**
 * The control of a reference channel: a switch text and a line of info. A tap on the control
 * selects the channel; a tap on the switch starts it, or stops it while it is shown selected.
 */
class ChannelBaseControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    class Listener {
        internal var selectRef: () -> Unit = {}
        internal var refChannel: () -> Unit = {}
        internal var refChannelStop: () -> Unit = {}

        fun onSelectRef(block: () -> Unit) { selectRef = block }
        fun onRefChannel(block: () -> Unit) { refChannel = block }
        fun onRefChannelStop(block: () -> Unit) { refChannelStop = block }
    }

    private val view = LayoutInflater.from(context).inflate(R.layout.channel_base_control_view, this)
    val channelSwitchTv: TextView = view.findViewById(R.id.channel_control_switch)
    private val subInfoTv: TextView = view.findViewById(R.id.channel_control_sub_info)
    private val listener = Listener()

    init {
        orientation = VERTICAL
        setOnClickListener { listener.selectRef() }
        channelSwitchTv.setOnClickListener {
            if (isSelected) listener.refChannelStop() else listener.refChannel()
        }
    }

    fun setOnChannelControlListener(block: Listener.() -> Unit) = listener.block()

    fun setChannelSwitchText(text: String?) {
        channelSwitchTv.text = text
    }

    fun setSubInfoText(text: String?) {
        subInfoTv.text = text
    }

    /** Selecting the view selects its children too, the switch among them. */
    fun showSelected() {
        isSelected = true
    }

    fun showUnselected() {
        isSelected = false
    }
}
