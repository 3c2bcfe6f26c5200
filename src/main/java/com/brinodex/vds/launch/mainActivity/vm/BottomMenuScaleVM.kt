package com.brinodex.vds.launch.mainActivity.vm

import androidx.lifecycle.ViewModel
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.vds.launch.scope.DeviceScope

/** The time base of the scale menu: an index into the scope's time bases. */
class BottomMenuScaleVM : ViewModel() {
    private val acquisition get() = DeviceScope.scope.acquisition as AcquisitionUpdater

    fun getScaleIndex(): Int = acquisition.scaleIndex()

    fun setScaleIndex(index: Int) = acquisition.updateScaleIndex(index)
}
