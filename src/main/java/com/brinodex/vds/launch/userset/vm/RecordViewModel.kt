package com.brinodex.vds.launch.userset.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brinodex.vds.launch.userset.model.RecordManager
import storage.UserSetItem

/** Recording state shared by the screens: `recording` is true from the start to the end of a recording. */
class RecordViewModel : ViewModel() {
    val recording = MutableLiveData(false)
    val renameSignal = MutableLiveData(false)
    val fileDeleted = MutableLiveData(false)
    val items: List<UserSetItem> get() = RecordManager.obtain().getRecordFiles()
}
