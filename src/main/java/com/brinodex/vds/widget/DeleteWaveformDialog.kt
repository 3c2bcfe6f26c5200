/*
 * Shows a modal dialog with one checkbox per recording path and deletes only the ticked files when
 * the delete button is pressed. Under scoped storage each file is removed through
 * UriFileUtils.deleteMediaFile by name. Otherwise the file is deleted directly from its path. Both
 * routes end in finishMe, which toasts, posts true to the activity-scoped
 * RecordViewModel.fileDeleted and dismisses. The window is centred and dimmed, and the back key
 * and outside touches cannot close it, so only the two buttons do.
 */
package com.brinodex.vds.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.carscope.scope.R
import com.brinodex.instr.isScopedStorage
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.utils.UriFileUtils
import dialog.BaseDialogFragment
import ext.showToast
import java.io.File

class DeleteWaveformDialog(private val filePaths: ArrayList<String>) :
    BaseDialogFragment(R.layout.delete_waveform_view) {
    /**
     * Scoped to the activity, so the fileDeleted signal reaches anything else sharing the
     * activity's RecordViewModel; lazy so requireActivity runs only once the fragment is attached.
     */
    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(RecordViewModel::class.java) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bt_delete = view.findViewById<Button>(R.id.bt_delete)
        val bt_cancel = view.findViewById<Button>(R.id.bt_cancel)
        // One box per recording: only the ticked ones are deleted.
        val fileList = view.findViewById<LinearLayout>(R.id.delete_file_list)
        // boxes[i] always belongs to filePaths[i], which the filter below relies on; boxes start
        // unticked, and with none ticked the delete button still toasts and dismisses.
        val boxes = filePaths.map { path -> CheckBox(requireContext()).apply { text = File(path).name; fileList.addView(this) } }
        bt_delete.setOnClickListener {
            // Example: paths [a, b, c] with only the second box ticked gives chosen = [b].
            val chosen = filePaths.filterIndexed { index, _ -> boxes[index].isChecked }
            // Shared ending for both storage paths: toast, publish fileDeleted, then dismiss().
            fun finishMe() {
                requireContext().showToast(requireContext().getString(R.string.save_toast_delete_succeed))
                // postValue hands the value to the main thread later, so observers see it after
                // this click handler returns.
                viewModel.fileDeleted.postValue(true)
                dismiss()
            }
            if (isScopedStorage()) {
                var waiting = false
                for (filePath: String in chosen) {
                    val file = File(filePath)
                    var fileName: String = file.name
                    // Only the file name is passed here; the directory part of filePath is not
                    // used on this route.
                    val result: Boolean = UriFileUtils.deleteMediaFile(
                        "record",
                        fileName, UriFileUtils.DeleteType.Record,
                    )
                    // A false result only waits for the user's consent.
                    if (!result) waiting = true
                }
                // One finish for all files: now, or once the pending delete is granted.
                if (waiting) UriFileUtils.pendingAction = { finishMe() } else finishMe()
            } else {
                for (filePath: String in chosen) {
                    // finishMe runs after the loop whatever each delete() returns.
                    File(filePath).delete()
                }
                finishMe()
            }
        }
        bt_cancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Transparent window background lets the layout's own shape show; size comes from the base
     * class getters.
     */
    override fun initWindow() {
        val dialogWindow = dialog?.window
        dialogWindow?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = attributes
            lp.gravity = Gravity.CENTER
            lp.width = getDialogWidth()
            lp.height = getDialogHeight()
            // OR-ing keeps any flags already set on the window.
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = 0.6f
            attributes = lp
        }
        // Together with the key listener below, this leaves the cancel and delete buttons as the
        // only ways out.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener { _, keyCode: Int, _ -> // consume the back key
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                return@setOnKeyListener true
            } else {
                // Other keys are not consumed and are handled normally.
                return@setOnKeyListener false
            }
        }
    }
}
