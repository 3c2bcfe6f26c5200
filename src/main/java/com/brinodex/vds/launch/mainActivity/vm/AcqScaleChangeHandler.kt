/*
 * Keeps an acquisition's horizontal position consistent across horizontal scale changes, following
 * the horizontal reference held by ScaleModel. The constructor captures the current scaled
 * position and mode, then subscribes so that the mode follows later reference changes. applyScale
 * either restores the captured scaled position under the new scale, or keeps the raw position and
 * re-captures the scaled one.
 */
package com.brinodex.vds.launch.mainActivity.vm

import acq.positionScale
import acq.HorizontalPosition
import com.brinodex.plugin.display.DisplayHorRef
import event.ChangeType
import event.ChangeListener
import scale.ScaleModel

class AcqScaleChangeHandler(private val acquisition: HorizontalPosition) {
    /** 横轴缩放时需要用到的变量 */
    
    private val scaleModel = ScaleModel.getInstance()
    private var workMode = WorkMode.TriggerPosition
    
    private var scaledPosition = 0L
    
    enum class WorkMode {
        ScreenCenter,
        TriggerPosition,
    }
    
    init {
        refreshScaledPosition()
        setWorkMode(toWorkMode(scaleModel.getHorRef()))
        scaleModel.addListener(object : ChangeListener<ChangeType> {
            override fun onChange(type: ChangeType) {
                // Only horizontal reference changes switch the mode; other change types are
                // ignored.
                if (type is ChangeType.HorRefChange) {
                    setWorkMode(toWorkMode(scaleModel.getHorRef()))
                }
            }
        })
    }
    
    fun applyScale() {
        if (workMode == WorkMode.ScreenCenter) {
            applyScreenCenter()
        } else {
            applyTriggerPosition()
        }
    }
    
    /**
     * Holds scaledPosition fixed and derives a new raw position from it. For example,
     * scaledPosition 1000 with positionScale 20 gives position 50. positionScale must be nonzero.
     */
    private fun applyScreenCenter() {
        val position = scaledPosition / acquisition.positionScale()
        acquisition.setPosition(position)
    }
    
    /**
     * Keeps the raw position as it is and updates scaledPosition so that it matches the current
     * scale.
     */
    private fun applyTriggerPosition() {
        acquisition.setPosition(acquisition.getPosition())
        scaledPosition = acquisition.getPosition() * acquisition.positionScale()
    }
    
    private fun toWorkMode(mode: DisplayHorRef): WorkMode {
        return when (mode) {
            DisplayHorRef.Center -> WorkMode.ScreenCenter
            DisplayHorRef.TrigPos -> WorkMode.TriggerPosition
        }
    }
    
    fun refreshScaledPosition() {
        scaledPosition = acquisition.getPosition() * acquisition.positionScale()
    }
    
    fun setWorkMode(mode: WorkMode) {
        this.workMode = mode
    }
    
}
