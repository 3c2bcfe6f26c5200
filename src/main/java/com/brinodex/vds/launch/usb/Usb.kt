package com.brinodex.vds.launch.usb

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brinodex.util.log.Loggable

/** What the USB side reports to the screen while a scope connects. */
interface UsbCallback {
    fun onConnecting()
    fun onTncMode()
    fun onCommand(action: Int)
}

class UsbViewModel : ViewModel() {
    val isAttached = MutableLiveData(false)
    val isPermissionResult = MutableLiveData(false)
}

enum class UsbLog : Loggable {
    Connect;

    override val tag: String = "UsbLog"
    override val enable: Boolean by lazy { checkEnable() }
}
