package com.brinodex.vds.launch.measure

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.cursor.CursorTypeChoose
import com.brinodex.vds.launch.cursor.vm.CursorInfoVM
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.phasescale.vm.PhaseScaleViewModel
import com.carscope.scope.R
import event.TextInputEvent

/**
 * The Measure page's cursor row: the cursor type, the line the step buttons move, and the phase
 * scale entry, which turns the scale on and off and opens its dialog when it turns on.
 */
class CursorAndPhaseScaleControls(view: View, owner: ViewModelStoreOwner) {
    private val provider = ViewModelProvider(owner)
    private val cursors = provider.get(CursorInfoVM::class.java)
    private val phaseScale = provider.get(PhaseScaleViewModel::class.java)
    private val types = mapOf(
        R.id.cursor_type_off to null,
        R.id.cursor_type_x to CursorTypeChoose.XAxial,
        R.id.cursor_type_y to CursorTypeChoose.YAxial,
        R.id.cursor_type_xy to CursorTypeChoose.XAndY
    )
    private val typeGroup: RadioGroup = view.findViewById(R.id.cursor_type_rg)
    private val lineGroup: RadioGroup = view.findViewById(R.id.cursor_line_rg)
    private val phaseScaleCheck: CheckBox = view.findViewById(R.id.phase_scale_cb)
    private val lineNames = view.resources.getStringArray(R.array.cursor_lines)

    init {
        typeGroup.setOnCheckedChangeListener { _, id ->
            cursors.choose(types[id])
            showLines()
        }
        view.findViewById<View>(R.id.cursor_step_down).setOnClickListener { cursors.step(-STEP) }
        view.findViewById<View>(R.id.cursor_step_up).setOnClickListener { cursors.step(STEP) }
        phaseScaleCheck.setOnClickListener {
            phaseScale.enabled.set(phaseScaleCheck.isChecked)
            if (phaseScaleCheck.isChecked) {
                provider.get(MainActivityViewModel::class.java).viewEvents.onNext(TextInputEvent.PhaseScaleEvent(true))
            }
        }
        refresh()
    }

    /** Shows the current choices, which may have changed while the page was hidden. */
    fun refresh() {
        typeGroup.check(types.entries.first { it.value == cursors.type.get() }.key)
        phaseScaleCheck.isChecked = phaseScale.enabled.get()
    }

    private fun showLines() {
        lineGroup.removeAllViews()
        val type = cursors.type.get() ?: return
        cursors.lines(type).forEach { line ->
            lineGroup.addView(RadioButton(lineGroup.context).apply {
                id = View.generateViewId()
                text = lineNames[line.ordinal]
                setOnClickListener { cursors.line.set(line) }
            })
            if (line == cursors.line.get()) lineGroup.check(lineGroup.getChildAt(lineGroup.childCount - 1).id)
        }
    }

    private companion object {
        /** A fiftieth of the screen, a fifth of a grid. */
        const val STEP = 0.02f
    }
}
