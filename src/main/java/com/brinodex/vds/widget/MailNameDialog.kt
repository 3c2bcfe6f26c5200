/*
 * Asks for a name and then sends the file at filePath via MailModel. Tapping the name field posts
 * a ShowTextInputEvent on MainActivityViewModel.viewEvents. The request is seeded with the current
 * text and a callback that writes the typed value back into the field. Saving with a non-empty
 * name posts a loading event, calls sendMail with a Chinese-locale flag, and the result callback
 * toasts success or failure and dismisses. An empty name only shows a hint toast and keeps the
 * dialog open.
 */
package com.brinodex.vds.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import callback.TextValueCallback
import com.carscope.scope.R
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.userset.model.MailModel
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import dialog.BaseDialogFragment
import event.TextInputEvent
import event.TextInputRequest
import ext.showToast
import locale.LocaleHelper

class MailNameDialog(private val filePath: String) :
    BaseDialogFragment(R.layout.mail_view) {
    /**
     * One activity-scoped provider, so viewModel is the same instance other users of the
     * activity's store get.
     */
    private val vmProvider by lazy { ViewModelProvider(requireActivity()) }
    private val viewModel by lazy { vmProvider.get(MainActivityViewModel::class.java) }
    /**
     * Assigned in onViewCreated; showNameKeyboard and the keyboard callback read it, so they must
     * run after the view exists.
     */
    private lateinit var tv_mail_name: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_mail_name = view.findViewById<TextView>(R.id.tv_mail_name)
        // Cancel is looked up as a plain TextView, while save is a Button.
        val bt_cancel = view.findViewById<TextView>(R.id.bt_cancel)
        val bt_save = view.findViewById<Button>(R.id.bt_confirm)

        tv_mail_name.setOnClickListener { showNameKeyboard() }
        bt_cancel.setOnClickListener {
            dismiss()
        }
        bt_save.setOnClickListener {
            saveMail(tv_mail_name.text.toString(), filePath)
        }
    }

    override fun initWindow() {
        val dialogWindow = dialog?.window
        dialogWindow?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = attributes
            lp.gravity = Gravity.CENTER
            lp.width = getDialogWidth()
            lp.height = getDialogHeight()
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = 0.6f
            attributes = lp
        }
    }

    private fun showNameKeyboard() {
        viewModel.viewEvents.onNext(
            TextInputEvent.ShowTextInputEvent(
                TextInputRequest(
                    CustomKeyboardModel.Text,
                    tv_mail_name.text.toString(),
                    30,
                    object : TextValueCallback {
                        // The keyboard hands its result back here, replacing the field's text with
                        // the value entered.
                        override fun onValue(value: String) {
                            tv_mail_name.text = value
                        }
                    }),
                true
            )
        )
    }

    private fun saveMail(name: String, filePath: String) {
        // Only emptiness is checked: a name of two spaces has length 2 and is sent.
        if (name.length > 0) {
            // Loading state stays until sending has finished
            viewModel.viewEvents.onNext(TextInputEvent.ShowLoadingEvent(true))
            // First argument is true when LocaleHelper reports the activity's language as "zh".
            MailModel(requireActivity()).sendMail(
                LocaleHelper.isLanguage(requireActivity(), "zh"),
                name,
                filePath,
                { success, finished ->
                    if (finished) {
                        // The loading event is cleared only when finished is true.
                        viewModel.viewEvents.onNext(TextInputEvent.ShowLoadingEvent(false))
                    }
                    if (success) {
                        requireActivity().showToast(getString(R.string.save_mail_succeed))
                    } else {
                        requireActivity().showToast(getString(R.string.save_mail_fail))
                    }
                    // Dismisses on every callback invocation, whether success is true or false.
                    dismiss()
                })

        } else {
            requireActivity().showToast(getString(R.string.save_mail_hint))
        }
    }



}
