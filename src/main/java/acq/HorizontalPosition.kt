package acq

import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.instr.scope.ScopeOption

/**
 * The horizontal (trigger) position in screen pixels; the acquisition's time offset is the
 * position times [positionScale], the time of one pixel at the current time base.
 */
class HorizontalPosition(private val acquisition: AcquisitionUpdater, private val option: ScopeOption) {
    private var position = 0L

    fun getPosition(): Long = position

    fun setPosition(position: Long) {
        this.position = position
        acquisition.timeOffsetPS = position * positionScale()
    }

    internal fun pixelTime(): Long = option.timeBases()[acquisition.scaleIndex()].valuePS() / option.pixelsPerGrid()
}

/** Picoseconds per position step (one pixel) at the current time base. */
fun HorizontalPosition.positionScale(): Long = pixelTime().coerceAtLeast(1)
