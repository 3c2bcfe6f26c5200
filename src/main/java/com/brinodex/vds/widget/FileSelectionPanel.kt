/*
 * Shows the bare file names, and maps the chosen index back to the full path in filePaths. With
 * mail set, that path goes out as a FileInfoEvent on the main view model's event stream. Otherwise
 * it goes to the activity's userSetListener as a Start switch.
 */
package com.brinodex.vds.widget

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.userset.vm.SwitchMenuType
import com.carscope.scope.R
import dialog.ChoicePanel
import event.TextInputEvent
import java.io.File

/** Picks one of the given recording files and plays it back (the Start menu), or with [mail] mails it. */
class FileSelectionPanel(private val filePaths: ArrayList<String>, private val mail: Boolean = false) : ChoicePanel() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = getString(if (mail) R.string.file_mail_title else R.string.file_selection_title)
        options = filePaths.map { File(it).name }
        // The first file starts out preselected.
        selected = 0
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onChosen(index: Int, level: Int) {
        // An index outside the list, such as -1, does nothing.
        val path = filePaths.getOrNull(index) ?: return
        if (mail) {
            ViewModelProvider(requireActivity()).get(MainActivityViewModel::class.java).viewEvents
                .onNext(TextInputEvent.FileInfoEvent(path, true))
            return
        }
        (activity as? MainActivity)?.userSetListener?.onSwitchMenu(path, SwitchMenuType.Start)
    }
}
