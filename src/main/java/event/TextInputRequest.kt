package event

import callback.TextValueCallback
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel

/** Asks the keyboard panel for a value: its keys, the starting text, the length limit, the receiver. */
data class TextInputRequest(
    val keyboardModel: CustomKeyboardModel,
    val currentValue: String,
    val digitLimit: Int,
    val callback: TextValueCallback
) {
    fun first() = keyboardModel
    fun second() = currentValue
    fun third() = digitLimit
    fun fourth() = callback
}
