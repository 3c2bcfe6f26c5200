package com.brinodex.vds.launch.cursor.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableFloat
import androidx.lifecycle.ViewModel
import com.brinodex.cursor.CursorLineChoose
import com.brinodex.cursor.CursorLineType
import com.brinodex.cursor.CursorTypeChoose
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import ext.isMainChannel
import format.ValueFormatter
import scopechannel.pixelVoltage
import kotlin.math.abs

/** The cursor readout over the waveform: shown while [visible], one line per axis. */
class CursorInfoVM : ViewModel() {
    val visible = ObservableBoolean(false)
    val xInfo = ObservableField("")
    val yInfo = ObservableField("")

    /** The cursor type; null while the cursors are off. */
    val type = ObservableField<CursorTypeChoose>()
    /** The line (or locked pair) that [step] moves. */
    val line = ObservableField(CursorLineChoose.X1)
    /** By CursorLineType ordinal: X lines from the left, Y lines from the bottom, in screen fractions. */
    val positions = listOf(0.25f, 0.75f, 0.75f, 0.25f).map { ObservableFloat(it) }

    fun position(line: CursorLineType) = positions[line.ordinal].get()

    /** The lines of [type] in the order the Measure page lists them. */
    fun lines(type: CursorTypeChoose) = CursorLineChoose.values()
        .filter { type == CursorTypeChoose.XAndY || it.isX() == (type == CursorTypeChoose.XAxial) }
        .sortedBy { it.toIndexByType(type) }

    fun choose(type: CursorTypeChoose?) {
        this.type.set(type)
        if (type != null && line.get() !in lines(type)) line.set(lines(type).first())
        refresh()
    }

    /** Moves the chosen line, or both lines of a lock, by [delta] of the screen. */
    fun step(delta: Float) {
        val chosen = line.get() ?: return
        val moved = if (chosen.isLock()) CursorLineType.values().filter { it.isX() == chosen.isX() } else listOf(chosen.toCursorLineType())
        moved.forEach { positions[it.ordinal].set((position(it) + delta).coerceIn(0f, 1f)) }
        refresh()
    }

    /** X1-X2 as a time at the current time base, Y1-Y2 in the selected channel's volts. */
    private fun refresh() {
        val type = type.get()
        visible.set(type != null)
        val scope = DeviceScope.scope
        val options = scope.options
        xInfo.set(if (type == null || type == CursorTypeChoose.YAxial) "" else {
            val ps = abs(position(CursorLineType.X1) - position(CursorLineType.X2)) * options.horizontalGrids() *
                options.timeBases()[scope.acquisition.timeBaseIndex()].valuePS()
            "X1-X2: " + MainActivityViewModel.formatTime(ps.toLong())
        })
        yInfo.set(if (type == null || type == CursorTypeChoose.XAxial) "" else {
            val (low, high) = options.levelRange()
            val channel = RuntimeConfig.selectedChannel.takeIf { it.isMainChannel() }?.let { scope.getChannels()[it.ordinal] }
            val volts = channel?.let { abs(position(CursorLineType.Y1) - position(CursorLineType.Y2)) * (high - low) * it.pixelVoltage() }
            "Y1-Y2: " + (volts?.let { ValueFormatter.formatVolt(it) + channel.unit().name } ?: "----")
        })
    }
}
