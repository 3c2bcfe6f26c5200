package state

import event.ChangeListener
import event.SettingEvent
import java.util.concurrent.CopyOnWriteArrayList

/** The allowed values of a phase-scale setting. */
class RangeConfig(val min: Int, val max: Int)

/**
 * The phase scale laid over the waveform for ignition work: [getPhase] cylinders spread over
 * [getScale] degrees of crank angle, between a left and a right marker position (pixels from
 * the screen centre). One instance for the app.
 */
class PhaseScaleState private constructor() {
    private val listeners = CopyOnWriteArrayList<ChangeListener<SettingEvent>>()
    private var enabled = false
    private var phase = 4
    private var scale = 720
    var phasePosition = 0
        private set
    var scalePosition = 0
        private set

    fun addChangeListener(listener: ChangeListener<SettingEvent>) {
        listeners += listener
    }

    fun removeChangeListener(listener: ChangeListener<SettingEvent>) {
        listeners -= listener
    }

    fun isEnabled() = enabled
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun getPhase() = phase
    fun setPhase(value: Int) {
        phase = value
    }

    fun getScale() = scale
    fun setScale(value: Int) {
        scale = value
    }

    /** Moves the left marker. */
    fun updatePhase(position: Int) {
        phasePosition = position
    }

    /** Moves the right marker. */
    fun updateScale(position: Int) {
        scalePosition = position
    }

    /** The crank angle, in degrees. */
    fun getLeftConfig() = RangeConfig(1, 3600)

    /** The cylinder count. */
    fun getRightConfig() = RangeConfig(1, 12)

    companion object {
        private val state by lazy { PhaseScaleState() }

        fun getInstance() = state
    }
}
