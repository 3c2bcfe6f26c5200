/*
 * Exposes a TriggerModel's pulse width and modifier as observable fields and writes user edits
 * back to the model only when they differ; refresh re-reads both values from the model.
 */
package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableField
import androidx.databinding.ObservableLong

import com.brinodex.instr.scope.trigger.ScopeTriggerModifier

import triggermodel.TriggerModel
import binding.observeField
import binding.observeLong

class PulseWidthViewModel(private val triggerModel: TriggerModel) {

    /**
     * The bounds are read from the model on every access and do not notify, so a binding sees new
     * bounds only when it is re-evaluated.
     */
    val lowerBound: Long
        get() = triggerModel.lowerBound
    val upperBound: Long
        get() = triggerModel.upperBound

    val pulseWidth = ObservableLong()
    val modifier = ObservableField<ScopeTriggerModifier>()

    fun refresh() {
        pulseWidth.set(triggerModel.pulseWidth)
        modifier.set(triggerModel.modifier)
    }

    init {
        refresh()

        pulseWidth.observeLong {
            if (triggerModel.pulseWidth != it) {
                triggerModel.pulseWidth = it
            }
        }
        modifier.observeField {
            if (triggerModel.modifier != it) {
                triggerModel.modifier = it
            }
        }
    }
}
