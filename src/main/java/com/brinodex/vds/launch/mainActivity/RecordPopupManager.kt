/*
 * Shows a drop-down under the record button whose single button starts or stops recording through
 * RecordButtonView and then closes the popup. Each call to show rewrites the label, so it matches
 * the current recording state.
 */
package com.brinodex.vds.launch.mainActivity

import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import android.view.ViewGroup
import com.brinodex.vds.widget.RecordButtonView

/** The popup beside the record button: one button starting or stopping the recording. */
class RecordPopupManager(private val recordButtonView: RecordButtonView) {
    private val toggle = Button(recordButtonView.context)
    private val popup = PopupWindow(toggle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

    init {
        toggle.setOnClickListener {
            recordButtonView.toggleRecording()
            dismiss()
        }
    }

    fun show() {
        toggle.text = recordButtonView.actionText()
        // showAsDropDown needs the anchor attached to a window, so without a window token no popup
        // opens.
        if (recordButtonView.windowToken != null) popup.showAsDropDown(recordButtonView) else recordButtonView.visibility = View.VISIBLE
    }

    fun dismiss() {
        if (popup.isShowing) popup.dismiss()
    }
}
