package com.brinodex.vds.instr

import api.ScopeModelInterface
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.plugin.vdsSave.SaveService
import com.brinodex.vds.launch.math.model.MathModel
import storage.ScopeWaveformSource
import java.io.File

/** The app's instrument: the scope and its settings kept under [storage]. */
class VdsInstrument(private val storage: File, private val scope: ScopeModelInterface) {
    val settings = Settings()
    private val plugins = Plugins()

    fun plugins(): Plugins = plugins

    inner class Settings {
        /** Returns the acquisition to its defaults, which are then saved as the current settings. */
        fun reset() = (scope.acquisition as AcquisitionUpdater).reset()
    }

    /** The services built on the scope: saving, the math channel's settings and the recordings' source. */
    inner class Plugins {
        private val saveService by lazy { SaveService(storage, scope) }
        private val mathSettings = MathSettings()
        private val waveformSource by lazy { ScopeWaveformSource(storage, scope) }

        fun saveService(): SaveService = saveService
        fun mathSettings(): MathSettings = mathSettings
        fun waveformSource(): ScopeWaveformSource = waveformSource
    }

    /** The math channel shows math channel A codes, at a fixed volts per grid. */
    inner class MathSettings {
        fun scaleIndex(): Int = scope.options.voltScales().indexOf(scope.options.mathAPixelValue() * scope.options.countPerGrid())
        fun unit(): String = MathModel.instance.unitLabel
    }
}
