package com.brinodex.vds.widget.customKeyboard

/**
 * The keys a keyboard panel offers: letters and digits, digits only, or digits with a point and
 * the time units ns, us, ms and s (the text then reads like "2.5us").
 */
enum class CustomKeyboardModel { Text, Number, Time }
