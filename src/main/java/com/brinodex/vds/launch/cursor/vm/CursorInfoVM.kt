package com.brinodex.vds.launch.cursor.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel

/** The cursor readout over the waveform: shown while [visible], one line per axis. */
class CursorInfoVM : ViewModel() {
    val visible = ObservableBoolean(false)
    val xInfo = ObservableField("")
    val yInfo = ObservableField("")
}
