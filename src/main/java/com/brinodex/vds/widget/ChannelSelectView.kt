/*
 * Shows one radio button per ChannelType and keeps the base class's checked type in step with the
 * radio group. The constructor inflates the layout into this view, registers a group listener,
 * maps each type from CH1 to Ref4 to its button, and only then calls refreshCheckedButton so the
 * map is full when a button gets checked. When a button is checked, the listener looks up its
 * type, tells the registered OnChannelCheckedChangeListener and then stores the type with
 * setCheckedType. setChannelRgSelect checks a button by enum index, which goes through the same
 * listener.
 */
package com.brinodex.vds.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.widget.AbstractChannelSelectView

class ChannelSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AbstractChannelSelectView(context, attrs, defStyle) {

    private val channelRadioGroup: RadioGroup = LayoutInflater.from(context)
        .inflate(R.layout.channel_select_view, this)
        .findViewById(R.id.channel_radio_group)

    private val channelRadioMap: MutableMap<ChannelType, RadioButton> = mutableMapOf()

    override fun getChannelRadioMap(): Map<ChannelType, RadioButton> {
        return channelRadioMap
    }

    private var listener: AbstractChannelSelectView.OnChannelCheckedChangeListener? = null
    val selectedType: ChannelType
        get() = getCheckedType()

    init {
        // The type is found by matching the checked id against the map's buttons; first() throws
        // if nothing matches, for example for the id -1 a cleared group reports. The outside
        // listener runs before setCheckedType records the new type.
        channelRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            val radio = getChannelRadioMap().filter { it.value.id == checkedId }.toList().first()
            listener?.onChannelCheckedChanged(radio.first)
            setCheckedType(radio.first)
        }

        channelRadioMap[ChannelType.CH1] = channelRadioGroup.findViewById(R.id.channel1_rb)
        channelRadioMap[ChannelType.CH2] = channelRadioGroup.findViewById(R.id.channel2_rb)
        channelRadioMap[ChannelType.CH3] = channelRadioGroup.findViewById(R.id.channel3_rb)
        channelRadioMap[ChannelType.CH4] = channelRadioGroup.findViewById(R.id.channel4_rb)
        channelRadioMap[ChannelType.Math] = channelRadioGroup.findViewById(R.id.math_rb)
        channelRadioMap[ChannelType.Ref1] = channelRadioGroup.findViewById(R.id.ref1_rb)
        channelRadioMap[ChannelType.Ref2] = channelRadioGroup.findViewById(R.id.ref2_rb)
        channelRadioMap[ChannelType.Ref3] = channelRadioGroup.findViewById(R.id.ref3_rb)
        channelRadioMap[ChannelType.Ref4] = channelRadioGroup.findViewById(R.id.ref4_rb)

        refreshCheckedButton()
    }

    fun setOnCheckedChangeListener(listener: AbstractChannelSelectView.OnChannelCheckedChangeListener) {
        this.listener = listener
    }

    fun setChannelRgSelect(index: Int) {
        // index is an ordinal into ChannelType.values(), so an index outside the enum throws. If
        // the map has no button for that type, the CH1 button is checked instead.
        val radioButton = getChannelRadioMap()[ChannelType.values()[index]]
        channelRadioGroup.check(radioButton?.id ?: R.id.channel1_rb)
    }

}
