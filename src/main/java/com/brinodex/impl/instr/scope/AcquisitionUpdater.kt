/*
 * Holds one scope's horizontal acquisition state and exposes it through the AcquisitionSettings,
 * Measure and Horizontal views. Time base and depth are kept as indices into the option lists and
 * clamped on update; changes of type, averaging, scale mode, scale, depth and horizontal offset
 * each post an AcquisitionChangeEvent on the app bus, while sampleRate, state, timeOffsetPS and
 * the skip and reset flags change without one. Point windows and the trigger index are computed on
 * each call from depth, time base and offset, so they follow the latest setters.
 */
package com.brinodex.impl.instr.scope

import api.EventBus
import com.brinodex.instr.scope.AcquisitionChangeEvent
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.instr.scope.AcquisitionSettings
import com.brinodex.instr.scope.AcquisitionState
import com.brinodex.instr.scope.AcquisitionType
import com.brinodex.instr.scope.AverageTimes
import com.brinodex.instr.scope.DeepLen
import com.brinodex.instr.scope.Horizontal
import com.brinodex.instr.scope.PointWindow
import com.brinodex.instr.scope.ScaleCalc
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.TimeAxis

/**
 * The acquisition settings of one scope: timebase, memory depth, type, averaging and run state.
 * Each setter posts an [AcquisitionChangeEvent] naming what changed.
 */
class AcquisitionUpdater(scope: ScopeModel) : AcquisitionSettings {
    private val option = scope.options
    /**
     * Index of the 1 ms time base (10^9 ps); indexOfFirst gives -1 if no entry matches.
     */
    private val defaultScale = option.timeBases().indexOfFirst { it.valuePS() == 1_000_000_000L }
    private val defaultDepth = option.deepLens().indexOf(DeepLen.L10K)
    private var scale = defaultScale
    private var depth = defaultDepth

    /** The current sample rate in MSa/s. */
    var sampleRate = 0.0
        private set
    var state = AcquisitionState.Stop
        private set
    /**
     * Written directly by HorizontalPosition; a direct write posts no event, unlike
     * Horizontal.setOffset.
     */
    var timeOffsetPS = 0L

    override var acquisitionType = AcquisitionType.Normal
        set(value) {
            field = value
            post(AcquisitionChangeType.Type)
        }
    override var averageTimes = AverageTimes.X4
        set(value) {
            field = value
            post(AcquisitionChangeType.AverageTimes)
        }
    override var scaleMode = ScaleMode.Normal
        set(value) {
            field = value
            post(AcquisitionChangeType.ScaleModeSwitch)
        }
    override var skipAveraging = false
    override var resetAverageToZero = false
    override val timeAxis: TimeAxis = TimeAxisController(option, this)

    override fun timeBaseIndex(): Int = scale
    override fun deepLenIndex(): Int = depth
    override fun timeOffset(): Long = timeOffsetPS

    fun scaleIndex(): Int = scale

    val horizontal = object : Horizontal {
        override val timeBaseIndex: Int get() = scale
        override val offset: Long get() = timeOffsetPS
        override val offsetList: List<Long>
            get() {
                // Picoseconds per pixel: at 1 ms/div (10^9 ps) and 50 pixels per grid, the step is
                // 20,000,000 ps.
                val step = option.timeBases()[scale].valuePS() / option.pixelsPerGrid()
                // Half the screen in pixels: 10 grids / 2 * 50 = 250, so the list holds 501
                // offsets, from -250 steps to +250 steps.
                val half = option.horizontalGrids() / 2 * option.pixelsPerGrid()
                return (-half..half).map { it * step }
            }

        override fun setOffset(offset: Long) {
            timeOffsetPS = offset
            post(AcquisitionChangeType.Offset)
        }
    }

    override fun pointCount(): Int = option.deepLens()[depth].value
    override fun startPoint(): Int = 0

    override fun navigation(): PointWindow {
        // Window size is the record divided by the zoom ratio, clamped to 1..pointCount and
        // centred. Example: 10K points at 1 ms acquisition and 100 us zoom gives ratio 10, count
        // 1,000 and start (10,000 - 1,000) / 2 = 4,500.
        val count = (pointCount() / ScaleCalc.zoomRatio(option, scale, timeAxis.scaleIndex)).toInt().coerceIn(1, pointCount())
        return PointWindow(count, (pointCount() - count) / 2)
    }

    /** The record is centred on the trigger; the time offset moves it by whole points. */
    override fun offset(): Int =
        pointCount() / 2 - (timeOffsetPS * pointCount() / (option.timeBases()[scale].valuePS() * option.horizontalGrids())).toInt()

    fun updateScaleIndex(index: Int) {
        // Out-of-range indices snap to the first or last time base before the Scale event is
        // posted.
        scale = limitScaleIndex(index, scaleMode)
        post(AcquisitionChangeType.Scale)
    }

    fun updateDeepLenIndex(index: Int) {
        // Clamped to the depth list, so with five depths an index of 7 becomes 4 (L10M).
        depth = index.coerceIn(option.deepLens().indices)
        post(AcquisitionChangeType.DeepLen)
    }

    /** Back to the defaults: Normal at 1 ms/div and 10K points. */
    fun reset() {
        // Each assignment goes through its setter, so a reset posts five events: Type,
        // AverageTimes, ScaleModeSwitch, Scale and DeepLen.
        acquisitionType = AcquisitionType.Normal
        averageTimes = AverageTimes.X4
        scaleMode = ScaleMode.Normal
        updateScaleIndex(defaultScale)
        updateDeepLenIndex(defaultDepth)
    }

    fun limitScaleIndex(index: Int, mode: ScaleMode): Int = index.coerceIn(option.timeBases().indices)

    /** While running, the zoom offset may only move in navigation mode. */
    fun isOffsetRestricted(): Boolean = state == AcquisitionState.Run
    /**
     * True only in navigation scale mode, whatever the run state.
     */
    fun isOffsetAllowed(): Boolean = scaleMode == ScaleMode.Navigation

    fun setSampleRate(mega: Double) {
        sampleRate = mega
    }

    /**
     * Stores the run state without posting an event.
     */
    fun setState(value: AcquisitionState) {
        state = value
    }

    /**
     * The event carries this object, so subscribers read the new values from it.
     */
    private fun post(type: AcquisitionChangeType) = EventBus.post(AcquisitionChangeEvent(this, type))
}
