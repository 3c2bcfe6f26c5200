package com.brinodex.vds.widget.customKeyboard

/** The keys a keyboard panel offers: letters and digits, or digits only. */
enum class CustomKeyboardModel { Text, Number }
