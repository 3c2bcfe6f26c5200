package com.brinodex.vds.launch.userset.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Recording state shared by the screens: `recording` is true from the start to the end of a recording. */
class RecordViewModel : ViewModel() {
    val recording = MutableLiveData(false)
}
