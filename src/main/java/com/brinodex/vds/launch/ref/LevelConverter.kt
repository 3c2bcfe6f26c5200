package com.brinodex.vds.launch.ref

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.carscope.scope.R
import dialog.ChoicePanel

/** The sized level panel: shows a level of 0..100 as its title and a bar. */
class LevelConverter : ChoicePanel() {
    override val showLevel = true

    /** May come after showWithSize, before or after the view exists. */
    fun setLevel(level: Int) {
        this.startLevel = level
        title = getLevelTitle(startLevel)
        view?.let {
            it.findViewById<TextView>(R.id.panel_title).text = title
            it.findViewById<SeekBar>(R.id.panel_level).progress = level
        }
    }

    private fun getLevelTitle(level: Int) = context?.getString(R.string.level_title, level) ?: level.toString()

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        title = getLevelTitle(startLevel)
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SeekBar>(R.id.panel_level).isEnabled = false
    }

    override fun onChosen(index: Int, level: Int) = Unit
}
