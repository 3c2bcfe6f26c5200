/*
 * The button and the top-level toggleRecording share the activity-scoped RecordViewModel's
 * recording flag, and the button label follows it through an observer. toggleRecording either
 * stops RecordManager and clears the flag, or sets the flag and starts a recording. The completion
 * callback runs on the main thread: it clears the flag and emits a RecordPlaybackEvent for the
 * finished path. owner must be both a LifecycleOwner and a ViewModelStoreOwner.
 */
package com.brinodex.vds.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.userset.model.RecordManager
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.carscope.scope.R
import event.TextInputEvent

/**
 * The record button: a tap asks for the record popup; recording runs through RecordManager, and
 * the finished file is offered for naming (RecordPlaybackEvent, mode 0).
 */
class RecordButtonView(context: Context, private val owner: LifecycleOwner) : AppCompatButton(context) {
    /**
     * Throws ClassCastException if owner is not a ViewModelStoreOwner.
     */
    private val provider = ViewModelProvider(owner as ViewModelStoreOwner)
    private val recordViewModel = provider.get(RecordViewModel::class.java)
    private val events = provider.get(MainActivityViewModel::class.java).viewEvents

    init {
        setText(R.string.record_start)
        setOnClickListener { events.onNext(TextInputEvent.RecordPopupEvent) }
        // Tied to owner's lifecycle, so updates stop once owner is destroyed.
        recordViewModel.recording.observe(owner) {
            setText(if (it == true) R.string.record_stop else R.string.record_start)
        }
    }

    /**
     * Gives the label for the current state without reading the button's text.
     */
    fun actionText(): String = context.getString(if (recordViewModel.recording.value == true) R.string.record_stop else R.string.record_start)

    fun toggleRecording() = toggleRecording(context, provider)
}

/** Starts a recording through RecordManager, or stops the running one; the finished file is offered for naming. */
fun toggleRecording(context: Context, provider: ViewModelProvider) {
    val recordViewModel = provider.get(RecordViewModel::class.java)
    val recorder = RecordManager.obtain()
    if (recordViewModel.recording.value == true) {
        recorder.stopRecording()
        recordViewModel.recording.value = false
        return
    }
    // Set before starting, so the label switches to stop at once.
    recordViewModel.recording.value = true
    val events = provider.get(MainActivityViewModel::class.java).viewEvents
    // LiveData's value setter must run on the main thread, so the completion work is posted to the
    // main looper.
    val main = Handler(Looper.getMainLooper())
    recorder.startRecording(context, provider.get(ChannelManageVM::class.java)) { path ->
        main.post {
            // Also clears the flag when the recording ends on the recorder's side, not by a stop
            // tap.
            recordViewModel.recording.value = false
            events.onNext(TextInputEvent.RecordPlaybackEvent(path, 0, true))
        }
    }
}
