package event

import callback.TextValueCallback
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel

/**
 * Asks the keyboard panel for a value: its keys, the starting text, the length limit, the receiver,
 * and a title to show (none when empty).
 */
data class TextInputRequest(
    val keyboardModel: CustomKeyboardModel,
    val currentValue: String,
    val digitLimit: Int,
    val callback: TextValueCallback,
    val title: String = ""
)
