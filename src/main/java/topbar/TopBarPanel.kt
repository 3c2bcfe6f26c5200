package topbar

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import callback.TextValueCallback
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import com.carscope.scope.R
import dialog.BaseDialogFragment

/**
 * What the keyboard panel is asked: its keys, the length limit, the starting text, the receiver and
 * the title it shows.
 */
data class TopBarArgs(
    val keyboardModel: CustomKeyboardModel,
    val digitLimit: Int,
    val currentValue: String,
    val callback: TextValueCallback,
    val title: String = "",
)

/**
 * The text/number/time keyboard: shows the title and the current value, appends typed keys up to
 * the digit limit, deletes the last one, and hands the text to the request's callback on OK.
 */
class TopBarPanel : BaseDialogFragment(R.layout.panel_keyboard) {
    private var args: TopBarArgs? = null
    private var text = StringBuilder()

    fun setArgs(args: TopBarArgs) {
        this.args = args
        text = StringBuilder(args.currentValue)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = args ?: return
        setDismissible(true)
        val value = view.findViewById<TextView>(R.id.top_bar_value)
        value.text = text
        view.findViewById<TextView>(R.id.top_bar_title).text = args.title
        val keys = when (args.keyboardModel) {
            CustomKeyboardModel.Number -> NUMBER_KEYS.map { it.toString() }
            CustomKeyboardModel.Time -> TIME_KEYS
            else -> TEXT_KEYS.map { it.toString() }
        }
        val grid = view.findViewById<GridLayout>(R.id.top_bar_keys)
        keys.forEach { key ->
            grid.addView(Button(requireContext()).apply {
                this.text = key
                isAllCaps = false // the time units read "ns", "us", "ms", as typed
                setOnClickListener {
                    if (this@TopBarPanel.text.length + key.length <= args.digitLimit) this@TopBarPanel.text.append(key)
                    value.text = this@TopBarPanel.text
                }
            })
        }
        view.findViewById<Button>(R.id.top_bar_delete).setOnClickListener {
            if (text.isNotEmpty()) text.setLength(text.length - 1)
            value.text = text
        }
        view.findViewById<Button>(R.id.top_bar_ok).setOnClickListener {
            args.callback.onValue(text.toString())
            dismiss()
        }
    }

    private companion object {
        const val NUMBER_KEYS = "1234567890.-"
        const val TEXT_KEYS = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM_-"
        val TIME_KEYS = "1234567890.".map { it.toString() } + listOf("ns", "us", "ms", "s")
    }
}
