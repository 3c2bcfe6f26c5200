package com.brinodex.vds.launch.top

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.userset.model.RecordManager
import com.brinodex.vds.widget.FileSelectionPanel
import com.brinodex.vds.widget.toggleRecording
import com.carscope.scope.R
import event.TextInputEvent

/** The save/record page of the top menu: save a waveform, record, play, open, delete or mail recordings. */
class UserSetPage(private val context: Context, owner: ViewModelStoreOwner) : MenuPage() {
    private val provider = ViewModelProvider(owner)
    private val events = provider.get(MainActivityViewModel::class.java).viewEvents
    private val view = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(context.resources.getColor(R.color.theme_bg, null))
        add(R.string.userset_save) { events.onNext(TextInputEvent.WaveformPanelEvent(true)) }
        add(R.string.userset_record) { toggleRecording(context, provider) }
        add(R.string.userset_play) { events.onNext(TextInputEvent.FileSelectionEvent(recordings(), true)) }
        add(R.string.userset_open) { events.onNext(TextInputEvent.FileSelectorEvent(true)) }
        add(R.string.userset_delete) { events.onNext(TextInputEvent.FileListEvent(recordings(), true)) }
        add(R.string.userset_mail) {
            FileSelectionPanel(recordings(), true).show((context as FragmentActivity).supportFragmentManager, "MainActivity")
        }
    }

    private fun LinearLayout.add(label: Int, action: () -> Unit) =
        addView(Button(context).apply { setText(label); setOnClickListener { action() } })

    private fun recordings() = ArrayList(RecordManager.obtain().getRecordFiles().map { it.path })

    override fun getView(): View = view
}
