package com.brinodex.vds.instr

import api.ScopeModelInterface
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import java.io.File

/** The app's instrument: the scope and its settings kept under [storage]. */
class VdsInstrument(private val storage: File, private val scope: ScopeModelInterface) {
    val settings = Settings()

    inner class Settings {
        /** Returns the acquisition to its defaults, which are then saved as the current settings. */
        fun reset() = (scope.acquisition as AcquisitionUpdater).reset()
    }
}
