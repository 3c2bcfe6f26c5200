/*
 * Builds a choice dialog on BaseDialogFragment. A subclass fills the protected fields before the
 * view is created. onViewCreated turns options into radio buttons and sets the level bar, and OK
 * passes the picked index and level to onChosen before dismissing.
 */
package dialog

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.carscope.scope.R

/**
 * A panel (layout panel_choice) with a title, one choice among [options] and, when [showLevel],
 * a level 0..100; OK hands both to [onChosen] and closes, Cancel only closes.
 */
abstract class ChoicePanel : BaseDialogFragment(R.layout.panel_choice) {
    protected var title = ""
    protected var options: List<String> = emptyList()
    protected var selected = -1
    protected var startLevel = 0
    protected open val showLevel = false

    protected abstract fun onChosen(index: Int, level: Int)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.panel_title).text = title
        val group = view.findViewById<RadioGroup>(R.id.panel_options)
        options.forEachIndexed { i, text ->
            group.addView(RadioButton(requireContext()).apply {
                // Each button needs its own id so that checkedRadioButtonId can be looked up again
                // on OK.
                id = View.generateViewId()
                this.text = text
                tag = i
                isChecked = i == selected
            })
        }
        val seekBar = view.findViewById<SeekBar>(R.id.panel_level)
        seekBar.visibility = if (showLevel) View.VISIBLE else View.GONE
        // The bar is set even when hidden, so OK then reports startLevel unchanged.
        seekBar.progress = startLevel
        view.findViewById<Button>(R.id.panel_cancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.panel_ok).setOnClickListener {
            // The index comes back through the button's tag; with nothing checked the id is -1,
            // the lookup gives null and selected, possibly -1, is passed on.
            val index = group.findViewById<View>(group.checkedRadioButtonId)?.tag as? Int ?: selected
            onChosen(index, seekBar.progress)
            dismiss()
        }
    }
}
