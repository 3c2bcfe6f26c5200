/*
 * Lets the user pick the edges used for a delay measurement between two channels, then publishes
 * the choice as MeasureDelayParams. The dialog shares MainMenuMeasureVM with its host activity and
 * reads the current selection from delayState. onViewCreated finds the views and wires the OK
 * button. updateSelection checks the radio buttons that match delayState, and the OK handler turns
 * the checked ids back into values, writes liveParams and closes the dialog. The first channel is
 * shown as text only, so it always comes from delayState.
 */
package com.brinodex.vds.launch.measure

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.measure.algo.Order
import com.brinodex.measure.algo.horizontal.Polarity
import com.brinodex.util.lookup
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.measure.vm.MeasureDelayChannelType
import com.brinodex.vds.launch.measure.vm.MeasureDelayItem
import com.brinodex.vds.launch.measure.vm.MeasureDelayParams
import dialog.BaseDialogFragment

class MeasureDelayDialog : BaseDialogFragment(R.layout.main_menu_measure_delay_view) {

    /** 第一通道选择 */
    private lateinit var firstChannelSelectTv: TextView
    private lateinit var ch1selectTypeRg: RadioGroup
    /**
     * Each delay type maps to one radio button id. updateSelection uses this map to check a
     * button, and the OK handler uses it to find the type of the checked button.
     */
    private val firstChannelTypeIds = mapOf(
        MeasureDelayChannelType.FirstRise to R.id.delay_first_channel_type_first_rise,
        MeasureDelayChannelType.FirstFall to R.id.delay_first_channel_type_first_fall,
        MeasureDelayChannelType.LastRise to R.id.delay_first_channel_type_last_rise,
        MeasureDelayChannelType.LastFall to R.id.delay_first_channel_type_last_fall,
    )
    private lateinit var ch2selectTypeRg: RadioGroup
    private lateinit var ch2selectRg: RadioGroup

    /** 自由选择第二通道 id对应通道 */
    private val secondChannelIds = mapOf(
        0 to R.id.delay_second_channel_ch1,
        1 to R.id.delay_second_channel_ch2,
        2 to R.id.delay_second_channel_ch3,
        3 to R.id.delay_second_channel_ch4,
        4 to R.id.delay_second_channel_math,
    )

    /** 自由选择第二通道 id 对应类型 */
    private val secondChannelTypeIds = mapOf(
        MeasureDelayChannelType.FirstRise to R.id.delay_second_channel_type_first_rise,
        MeasureDelayChannelType.FirstFall to R.id.delay_second_channel_type_first_fall,
        MeasureDelayChannelType.LastRise to R.id.delay_second_channel_type_last_rise,
        MeasureDelayChannelType.LastFall to R.id.delay_second_channel_type_last_fall,
    )

    /** 确定 */
    private lateinit var selectOkBtn: Button

    /**
     * Scoped to requireActivity(), so this dialog gets the same MainMenuMeasureVM instance as
     * other users of that activity's store. It is lazy because the activity is only available once
     * the fragment is attached.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(MainMenuMeasureVM::class.java)
    }
    private val delayState get() = viewModel.delayChannelState

    init {
        setDismissible(true)
    }

    private fun onSelectOkClicked(view: View) {
        // When the checked id yields no type, for instance when no button is checked, FirstRise is
        // used.
        val firstType = firstChannelTypeIds.lookup(ch1selectTypeRg.checkedRadioButtonId)
            ?: MeasureDelayChannelType.FirstRise

        val secondType = secondChannelTypeIds.lookup(ch2selectTypeRg.checkedRadioButtonId)
            ?: MeasureDelayChannelType.FirstRise

        // The first channel has no control in this dialog, so it is taken unchanged from
        // delayState.
        val firstChannel = delayState.firstChannel
        val firstTypeParams = delayState.items.lookup(firstType)
            ?: MeasureDelayItem(Order.First, Polarity.Positive)
        // 0 is the CH1 key in secondChannelIds, so an unmatched selection falls back to CH1.
        val secondChannel = secondChannelIds.lookup(ch2selectRg.checkedRadioButtonId) ?: 0
        val secondTypeParams = delayState.items.lookup(secondType)
            ?: MeasureDelayItem(Order.First, Polarity.Positive)

        // Setting value directly requires the main thread, which is where the click listener runs.
        delayState.liveParams.value =
            MeasureDelayParams(firstChannel, firstTypeParams, secondChannel, secondTypeParams)


        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getDimension returns pixels as a float, and toInt drops the fraction; for example,
        // 480.75 becomes 480.
        val width = view.context.resources.getDimension(R.dimen.measure_delay_dialog_width).toInt()
        setDialogWidth(width)

        selectOkBtn = view.findViewById(R.id.select_ok)
        firstChannelSelectTv = view.findViewById(R.id.delay_first_channel_select)
        ch1selectTypeRg = view.findViewById(R.id.delay_first_channel_type)
        ch2selectTypeRg = view.findViewById(R.id.delay_second_channel_type)
        ch2selectRg = view.findViewById(R.id.delay_second_channel_select)

        selectOkBtn.setOnClickListener { onSelectOkClicked(it) }

    }

    override fun updateSelection(selected: Boolean) {
        if (selected) {
            // firstChannel is used as an index into ChannelType's constants, so it must lie
            // between 0 and the constant count minus one, or this throws. The text shown is that
            // constant's name.
            firstChannelSelectTv.text = enumValues<ChannelType>()[delayState.firstChannel].name

            // If a key is missing from a map, that check call is skipped and the group keeps its
            // previous selection. All these views are lateinit, so this code needs onViewCreated
            // to have run first.
            firstChannelTypeIds[delayState.firstType]?.also {
                ch1selectTypeRg.check(it)
            }

            secondChannelIds[delayState.secondChannel]?.also {
                ch2selectRg.check(it)
            }

            secondChannelTypeIds[delayState.secondType]?.also {
                ch2selectTypeRg.check(it)
            }
        }
    }
}
