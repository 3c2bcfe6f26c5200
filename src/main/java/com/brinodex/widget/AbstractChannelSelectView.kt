package com.brinodex.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import com.brinodex.base.ChannelType

/**
 * A set of channel radio buttons of which only the displayed channel types are shown; the checked
 * type is kept among them.
 */
abstract class AbstractChannelSelectView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : FrameLayout(context, attrs, defStyle) {

    fun interface OnChannelCheckedChangeListener {
        fun onChannelCheckedChanged(type: ChannelType)
    }

    private var checkedType = ChannelType.CH1
    private var displayChannelTypes: List<ChannelType> = ChannelType.values().toList()

    abstract fun getChannelRadioMap(): Map<ChannelType, RadioButton>

    fun getCheckedType(): ChannelType = checkedType

    fun setCheckedType(type: ChannelType) {
        checkedType = type
    }

    fun getDisplayChannelTypes(): List<ChannelType> = displayChannelTypes

    /** Shows the buttons of [types] only, then re-checks a displayed type. */
    fun setDisplayChannelTypes(types: List<ChannelType>) {
        displayChannelTypes = types
        getChannelRadioMap().forEach { (type, button) ->
            button.visibility = if (type in types) View.VISIBLE else View.GONE
        }
        refreshCheckedButton()
    }

    /** Checks the button of the checked type, or of the first displayed type when it is hidden. */
    open fun refreshCheckedButton() {
        if (displayChannelTypes.isEmpty()) return
        if (checkedType !in displayChannelTypes) checkedType = displayChannelTypes.first()
        getChannelRadioMap()[checkedType]?.isChecked = true
    }
}
