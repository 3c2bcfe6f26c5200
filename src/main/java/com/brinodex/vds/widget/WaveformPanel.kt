package com.brinodex.vds.widget

import android.os.Bundle
import android.view.View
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
 * chosen format through SaveViewModel.
 */
class WaveformPanel : ChoicePanel() {
    private lateinit var saveViewModel: SaveViewModel
    private var name = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        saveViewModel = ViewModelProvider(requireActivity()).get(SaveViewModel::class.java)
        val events = ViewModelProvider(requireActivity()).get(MainActivityViewModel::class.java).viewEvents
        options = SaveFormat.values().map { it.name }
        selected = saveViewModel.getSaveFormat().ordinal
        if (name.isEmpty()) name = saveViewModel.buildFileName(saveViewModel.getSaveFormat())
        title = name
        super.onViewCreated(view, savedInstanceState)
        val titleView = view.findViewById<TextView>(R.id.panel_title)
        titleView.setOnClickListener {
            val request = TextInputRequest(CustomKeyboardModel.Text, name, NAME_LIMIT, TextValueCallback {
                name = it
                titleView.text = it
            })
            events.onNext(TextInputEvent.ShowTextInputEvent(request, true))
        }
    }

    override fun onChosen(index: Int, level: Int) {
        val context = requireContext().applicationContext
        saveViewModel.setSaveFormat(SaveFormat.values()[index.coerceAtLeast(0)])
        saveViewModel.saveChannel(context, RuntimeConfig.selectedChannel, name) { code, fileName ->
            val result = context.getString(if (code == 0) R.string.save_done else R.string.save_failed)
            android.os.Handler(context.mainLooper).post { showToast(context, context.getString(R.string.save_result, fileName, result)) }
        }
    }

    private companion object {
        const val NAME_LIMIT = 21
    }
}
