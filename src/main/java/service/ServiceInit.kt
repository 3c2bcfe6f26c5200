package service

import acq.HorizontalPosition
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.vds.launch.mainActivity.vm.AcqScaleChangeHandler
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import function.Consumer

/**
 * Starts the app-wide services once the scope exists: a time-base change keeps the horizontal
 * position (AcqScaleChangeHandler); after it the app counts as ready.
 */
object ServiceInit {
    private var scaleChangeHandler: AcqScaleChangeHandler? = null

    fun init() {
        val scope = DeviceScope.scope
        if (scaleChangeHandler == null) {
            val handler = AcqScaleChangeHandler(HorizontalPosition(scope.acquisition as AcquisitionUpdater, scope.options))
            scope.onAcquisitionChange(Consumer { if (it.type == AcquisitionChangeType.Scale) handler.applyScale() })
            scaleChangeHandler = handler
        }
        RuntimeConfig.isReady = true
    }
}
