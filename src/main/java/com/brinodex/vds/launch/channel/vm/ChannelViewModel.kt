package com.brinodex.vds.launch.channel.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import binding.observeBoolean
import binding.observeField
import binding.observeInt
import com.brinodex.base.ChannelType
import com.brinodex.impl.instr.scope.ScopeChannel
import com.brinodex.instr.scope.Coupling
import com.brinodex.instr.scope.ProbeConfig
import com.brinodex.instr.scope.ProbeLable
import com.brinodex.util.UnitType
import com.brinodex.vds.launch.model.RuntimeConfig

/**
 * The settings of one analog channel as the menus, recordings and playback see them; each change
 * reaches the scope's channel, and switching the channel reaches RuntimeConfig's open channels.
 */
class ChannelViewModel(val type: ChannelType, private val channel: ScopeChannel) {
    val enabled = ObservableBoolean(channel.display)
    val scaleIndex = ObservableInt(channel.scaleIndex)
    val offsetIndex = ObservableInt(channel.offset)
    val inverted = ObservableBoolean(channel.inverted)
    val coupling = ObservableField(channel.coupling)
    val unit = ObservableField(channel.unit)

    /** Bandwidth limit in MHz (0 = full); [limitIndex] is the same choice as an index (0 = full, 1 = 20M). */
    val bandwidth = ObservableInt(channel.bandwidth)
    val limitIndex = ObservableInt(if (channel.bandwidth == 0) 0 else 1)

    /** Index of the vertical range a recording was made with. */
    val rangeIndex = ObservableInt(0)

    /** Probe chosen from the text lists (index into the volt or current list) and from the pictures (-1: none). */
    val probeVoltIndex = ObservableField(0)
    val probeCurrIndex = ObservableField(0)
    val voltProbeImageIndex = ObservableInt(-1)
    val currentProbeImageIndex = ObservableInt(-1)
    val voltProbeConfig = ObservableField(ProbeLable.X1.config)
    val currentProbeConfig = ObservableField(ProbeLable.X1.config)

    /** Horizontal shift of the waveform in pixels, set by playback. */
    val waveformShift = WaveformShift()

    init {
        enabled.observeBoolean {
            channel.display = it
            RuntimeConfig.setChannelEnabled(type, it)
        }
        scaleIndex.observeInt { channel.scaleIndex = it }
        offsetIndex.observeInt { channel.offset = it }
        inverted.observeBoolean { channel.inverted = it }
        coupling.observeField { channel.coupling = it }
        unit.observeField {
            channel.unit = it
            applyProbe()
        }
        bandwidth.observeInt {
            channel.bandwidth = it
            limitIndex.set(if (it == 0) 0 else 1)
        }
        limitIndex.observeInt { bandwidth.set(if (it == 0) 0 else 20) }
        voltProbeConfig.observeField { applyProbe() }
        currentProbeConfig.observeField { applyProbe() }
    }

    private fun applyProbe() {
        val config: ProbeConfig? = if (unit.get() == UnitType.A) currentProbeConfig.get() else voltProbeConfig.get()
        config?.let { channel.probe = it.ratio() }
    }

    /** The channel's menu is being shown: it becomes the selected channel. */
    fun onMenuShown() {
        RuntimeConfig.selectedChannel = type
    }

    class WaveformShift {
        val pixels = ObservableInt(0)

        fun setShift(shift: Int) = pixels.set(shift)
    }
}
