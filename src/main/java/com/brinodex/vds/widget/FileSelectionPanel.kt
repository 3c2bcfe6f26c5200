package com.brinodex.vds.widget

import android.os.Bundle
import android.view.View
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.launch.userset.vm.SwitchMenuType
import com.carscope.scope.R
import dialog.ChoicePanel
import java.io.File

/** Picks one of the given recording files and plays it back (the Start menu). */
class FileSelectionPanel(private val filePaths: ArrayList<String>) : ChoicePanel() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = getString(R.string.file_selection_title)
        options = filePaths.map { File(it).name }
        selected = 0
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onChosen(index: Int, level: Int) {
        val path = filePaths.getOrNull(index) ?: return
        (activity as? MainActivity)?.userSetListener?.onSwitchMenu(path, SwitchMenuType.Start)
    }
}
