package com.brinodex.vds.launch.userset.vm

import com.brinodex.vds.launch.MainActivity

/** Start plays a saved recording back in place of the live menu; End returns to live. */
enum class SwitchMenuType { End, Start }

/** What a running user task (self-adjust, auto set, save, playback) tells the main screen. */
interface UserSetListener {
    fun onTouchableChanged(enabled: Boolean, ableType: MainActivity.TouchableType)
    fun onProgress(per: Int)

    /** [resId] is a string taking two %s: the percentage and a blinking ellipsis. */
    fun onPromptChanged(show: Boolean, resId: Int?)
    fun closeTopMenu()
    fun onSwitchMenu(filePath: String, type: SwitchMenuType)
}
