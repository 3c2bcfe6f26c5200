/*
 * Offers the SaveFormat names with the stored format preselected. The title is the file name: it
 * is built once by SaveViewModel and kept in name when this panel's view is re-created. Tapping
 * the title sends a text-keyboard request, and its callback updates both name and the title. A
 * fresh checkbox is put first in the OK button's container. onChosen stores the chosen format,
 * then saves either the selected channel under name or all open channels, and shows the results as
 * toasts on the main looper.
 */
package com.brinodex.vds.widget

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import callback.TextValueCallback
import androidx.lifecycle.ViewModelProvider
import com.brinodex.plugin.vdsSave.SaveFormat
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.save.vm.SaveViewModel
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import com.carscope.scope.R
import dialog.ChoicePanel
import event.TextInputEvent
import event.TextInputRequest
import ext.showToast

/**
 * Quick save: the selected channel is saved under the shown name (tap it to type another) in the
 * chosen format through SaveViewModel; with "all open channels" ticked each open channel is saved
 * to its own file under consecutive names.
 */
class WaveformPanel : ChoicePanel() {
    private lateinit var saveViewModel: SaveViewModel
    private var name = ""
    private lateinit var allChannels: CheckBox

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        saveViewModel = ViewModelProvider(requireActivity()).get(SaveViewModel::class.java)
        val events = ViewModelProvider(requireActivity()).get(MainActivityViewModel::class.java).viewEvents
        options = SaveFormat.values().map { it.name }
        selected = saveViewModel.getSaveFormat().ordinal
        // A name already set, such as one the user typed, is kept.
        if (name.isEmpty()) name = saveViewModel.buildFileName(saveViewModel.getSaveFormat())
        title = name
        super.onViewCreated(view, savedInstanceState)
        // Looked up after super.onViewCreated has run.
        val titleView = view.findViewById<TextView>(R.id.panel_title)
        titleView.setOnClickListener {
            val request = TextInputRequest(CustomKeyboardModel.Text, name, NAME_LIMIT, TextValueCallback {
                name = it
                titleView.text = it
            })
            events.onNext(TextInputEvent.ShowTextInputEvent(request, true))
        }
        // A new, unticked checkbox each time the view is created.
        allChannels = CheckBox(requireContext()).apply { setText(R.string.save_all_channels) }
        (view.findViewById<View>(R.id.panel_ok).parent as ViewGroup).addView(allChannels, 0)
    }

    override fun onChosen(index: Int, level: Int) {
        val context = requireContext().applicationContext
        // A negative index (nothing chosen) is clamped, so -1 picks the first format.
        saveViewModel.setSaveFormat(SaveFormat.values()[index.coerceAtLeast(0)])
        fun line(code: Int, fileName: String) =
            context.getString(R.string.save_result, fileName, context.getString(if (code == 0) R.string.save_done else R.string.save_failed))
        // The save callbacks may come off the main thread, so each toast is posted to the main
        // looper.
        fun toast(text: String) = android.os.Handler(context.mainLooper).post { showToast(context, text) }
        if (allChannels.isChecked) {
            // The typed name is not passed here; saveAllChannels names the files itself.
            saveViewModel.saveAllChannels(context) { results -> toast(results.joinToString("\n") { line(it.first, it.second) }) }
            return
        }
        // The format was stored just above, so this save uses the chosen format.
        saveViewModel.saveChannel(context, RuntimeConfig.selectedChannel, name) { code, fileName -> toast(line(code, fileName)) }
    }

    private companion object {
        /**
         * The most characters the keyboard accepts for the name.
         */
        const val NAME_LIMIT = 21
    }
}
