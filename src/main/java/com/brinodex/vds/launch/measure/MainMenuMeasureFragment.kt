/*
 * Runs a dialog that picks the second channel of a phase measurement and hands both channels back
 * through a shared view model. The first channel is already set in phaseChannelState.
 * updateSelection copies that state into the views: the first channel as a name, the second as a
 * checked radio button. The OK button reads the radio group, builds a PhaseChannelSelection, posts
 * it to phaseSelection and dismisses the dialog. onViewCreated must run first, because it binds
 * the lateinit views that both paths use.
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
import com.brinodex.util.lookup
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.measure.vm.PhaseChannelSelection
import dialog.BaseDialogFragment

class MainMenuMeasureFragment : BaseDialogFragment(R.layout.main_menu_measure_phase_view) {

    /**
     * Lazy, because requireActivity only works once the fragment is attached. Scoping to the
     * activity lets the dialog share the MainMenuMeasureVM that launched it.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get<MainMenuMeasureVM>(MainMenuMeasureVM::class.java)
    }

    private val channelState
        get() = viewModel.phaseChannelState

    /**
     * Used in both directions: channel index to radio id when checking a button, and checked radio
     * id back to index on OK. Indices 0 to 4 are covered.
     */
    private val secondChannelIdMap = mapOf(
            0 to R.id.phase_second_channel_ch1,
            1 to R.id.phase_second_channel_ch2,
            2 to R.id.phase_second_channel_ch3,
            3 to R.id.phase_second_channel_ch4,
            4 to R.id.phase_second_channel_math
    )

    init {
        setDismissible(true)
    }


    private lateinit var selectOkBtn: Button
    private lateinit var firstChannelSelectTv: TextView
    private lateinit var secondChannelSelectRg: RadioGroup


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogWidth(view.context.resources.getDimension(R.dimen.measure_phase_dialog_width).toInt())
        selectOkBtn = view.findViewById(R.id.select_ok)
        firstChannelSelectTv = view.findViewById(R.id.phase_first_channel_select)
        secondChannelSelectRg = view.findViewById(R.id.phase_second_channel_select)
        selectOkBtn.setOnClickListener { onSelectOkClick(this,it) }
    }

    override fun updateSelection(selected: Boolean) {
        if (selected) {
            // firstChannel must be a valid ChannelType ordinal, or the array index throws. If
            // secondChannel has no entry, for example 5, the group keeps its current check.
            firstChannelSelectTv.text = ChannelType.values()[channelState.firstChannel].name
            secondChannelIdMap[channelState.secondChannel]?.let {
                secondChannelSelectRg.check(it)
            }
        }
    }

    private fun onSelectOkClick(fragment: MainMenuMeasureFragment, it: View) {
        val firstChannelData = fragment.channelState.firstChannel
        // If nothing is checked, checkedRadioButtonId is -1, the lookup gives null and the second
        // channel falls back to 0. The first channel always comes from state; the text view only
        // displays it.
        val secondChannelData = fragment.secondChannelIdMap.lookup(fragment.secondChannelSelectRg.checkedRadioButtonId) ?: 0
        val phaseChannelSelection = PhaseChannelSelection(firstChannelData, secondChannelData)
        fragment.channelState.phaseSelection.value = phaseChannelSelection
        fragment.dismiss()

    }
}
