/*
 * Shows the name of a recording and lets the user edit and save it. Tapping the name posts a
 * text-input request through MainActivityViewModel, and the entered value is written back into the
 * name view. Saving checks that the name is not empty and, if it changed, that no other recording
 * already uses it. It then renames the file, shows a toast and closes the dialog.
 * setRecordFilePath and setSaveMode must be called before the view is created, because
 * onViewCreated derives the name from the path and initWindow reads the mode.
 */
package com.brinodex.vds.launch.record

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import dialog.BaseDialogFragment
import callback.TextValueCallback
import com.carscope.scope.R
import com.brinodex.instr.isScopedStorage
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.utils.UriFileUtils
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import event.TextInputEvent
import event.TextInputRequest
import ext.showToast
import java.io.File

class SaveRecordDialog : BaseDialogFragment(R.layout.dialog_record_finish) {
    private lateinit var fileNameView: TextView
    private lateinit var saveButton: TextView
    private var saveMode = 0   // 0: save after recording, otherwise rename

    private var recordFilePath = ""

    /**
     * Pre-fills the keyboard with the current name. The callback replaces the shown text with the
     * user's value.
     */
    private fun requestTextInput() {
        mainViewModel.viewEvents.onNext(
            TextInputEvent.ShowTextInputEvent(
                TextInputRequest(
                    CustomKeyboardModel.Text,
                    fileNameView.text.toString(),
                    21,
                    object : TextValueCallback {
                        override fun onValue(value: String) {
                            fileNameView.text = value
                        }
                    }
                ),
                true
            )
        )
    }

    private val viewModelProvider by lazy { ViewModelProvider(requireActivity()) }
    private val mainViewModel by lazy { viewModelProvider.get(MainActivityViewModel::class.java) }
    private val recordViewModel by lazy { viewModelProvider.get(RecordViewModel::class.java) }

    /**
     * Under scoped storage the file is renamed through its media URI, and nothing happens if no
     * URI is found. If that rename returns false, a retry is stored in
     * UriFileUtils.pendingBooleanAction. The retry also posts renameSignal when it runs.
     */
    private fun renameRecordFile(filePathFrom: String, filePathTo: String) {
        val fileFrom = File(filePathFrom)
        val fileTo = File(filePathTo)
        if (isScopedStorage()) {
            // 通过Uri重命名文件
            val uri = UriFileUtils.findAudioUriByPath(filePathFrom)
            if (uri != null) {
                val newDisplayName = fileTo.name
                val updateLambda = {
                    UriFileUtils.renameMediaFile(uri, newDisplayName);
                }
                // 重命名失败时设置待执行的操作
                val isSuccess= updateLambda()
                if (!isSuccess) {
                    UriFileUtils.pendingBooleanAction = {
                        updateLambda()
                        recordViewModel.renameSignal.postValue(true)
                        true
                    }
                }
            }
        } else {
            // 对于普通文件，使用标准方式
            fileFrom.renameTo(fileTo)
        }
    }

    /**
     * fileNameRaw is the name shown when the dialog opened. If it equals the current text, both
     * the duplicate check and the rename are skipped, and only the toast and dismiss happen.
     */
    private fun saveRecord(fileNameRaw: String) {
        if (fileNameView.text.toString() == "") {
            showToast(requireContext(), getString(R.string.main_menu_userset_save_set_hint))
            return
        }
        if (fileNameView.text.toString() != fileNameRaw) {
            // The comparison is an exact, case-sensitive match against the names in
            // recordViewModel.items. The first match aborts the save and leaves the dialog open.
            for (recordItem in recordViewModel.items) {
                if (recordItem.name == fileNameView.text.toString()) {
                    showToast(
                        requireContext(),
                        String.format(
                            requireContext().resources.getString(R.string.msgSaveNameExisted),
                            recordItem.name,
                        )
                    )
                    return
                }
            }
            val oldRecordAbsPath = recordFilePath
            // Only the file name changes: "/r/a/a.wav" renamed to "b" becomes "/r/a/b.wav".
            var newAbsName = oldRecordAbsPath.substring(0, oldRecordAbsPath.lastIndexOf('/') + 1) +
                    fileNameView.text.toString() + RuntimeConfig.fileExtension
            renameRecordFile(oldRecordAbsPath, newAbsName)
        }
        // Only rename mode posts renameSignal here. Save mode just confirms with a toast.
        if (saveMode == 0) {
            showToast(requireContext(), getString(R.string.save_toast_record_succeed))
        } else {
            showToast(requireContext(), getString(R.string.save_toast_rechristen_succeed))
            recordViewModel.renameSignal.postValue(true)
        }

        this.dismiss()
    }

    /**
     * Must be set before onViewCreated, which reads it to build the initial name.
     */
    fun setRecordFilePath(recordFilePath: String) {
        this.recordFilePath = recordFilePath
    }

    fun setSaveMode(mode: Int) {
        saveMode = mode
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fileNameView = view.findViewById(R.id.save_record_file_name)
        saveButton = view.findViewById(R.id.save_record_save_btn)

        // Takes the last path segment and removes every occurrence of the extension. With ".wav",
        // "/r/a/a.wav" gives "a".
        val fileNameRaw =
            recordFilePath.split("/").last().replace(RuntimeConfig.fileExtension, "")

        fileNameView.text = fileNameRaw

        saveButton.setOnClickListener {
            saveRecord(fileNameRaw)
        }

        fileNameView.setOnClickListener {
            requestTextInput()
        }
    }

    override fun initWindow() {
        val window = dialog?.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = window.attributes
            params.gravity = Gravity.CENTER
            params.width = getDialogWidth()
            params.height = getDialogHeight()
            // OR-ing keeps the window's existing flags and adds the outside-touch and dim flags.
            params.flags =
                params.flags or
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
            params.dimAmount = .6f
            window.attributes = params
        }

        // In save mode the dialog can be closed only through the save button: it is not cancelable
        // and ignores outside touches.
        if (saveMode == 0) {
            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            // swallow the back key so the dialog stays open
            dialog?.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }
    }
}
