package dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A dialog showing [layoutId] at a given size. The window is set up by [initWindow] each time the
 * dialog starts; [updateSelection] hears when it is shown (true) and dismissed (false). A size of 0
 * or less fills the screen in that direction.
 */
abstract class BaseDialogFragment(@LayoutRes private val layoutId: Int) : DialogFragment() {
    private var dialogWidth = WindowManager.LayoutParams.WRAP_CONTENT
    private var dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
    private var dismissible = false

    fun getDialogWidth(): Int = dialogWidth

    fun getDialogHeight(): Int = dialogHeight

    fun setDialogWidth(width: Int) {
        dialogWidth = if (width > 0) width else WindowManager.LayoutParams.MATCH_PARENT
        if (dialog != null) initWindow()
    }

    fun setDialogHeight(height: Int) {
        dialogHeight = if (height > 0) height else WindowManager.LayoutParams.MATCH_PARENT
        if (dialog != null) initWindow()
    }

    /** Whether a touch outside the dialog or the back key closes it (false by default). */
    fun setDismissible(dismissible: Boolean) {
        this.dismissible = dismissible
        isCancelable = dismissible
        dialog?.setCanceledOnTouchOutside(dismissible)
    }

    fun showWithSize(width: Int, height: Int, fm: FragmentManager, tag: String) {
        setDialogWidth(width)
        setDialogHeight(height)
        show(fm, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onStart() {
        super.onStart()
        setDismissible(dismissible)
        initWindow()
        updateSelection(true)
    }

    override fun onDestroyView() {
        updateSelection(false)
        super.onDestroyView()
    }

    /** Sizes the window; dialogs override it for their own gravity, background or flags. */
    open fun initWindow() {
        dialog?.window?.setLayout(dialogWidth, dialogHeight)
    }

    open fun updateSelection(selected: Boolean) {}
}
