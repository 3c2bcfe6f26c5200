/*
 * Binds a TriggerModel's condition, polarity and time value to observable fields in both
 * directions, skipping the write-back when the model already holds the value.
 */
package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableInt
import androidx.databinding.ObservableLong

import triggermodel.TriggerModel
import binding.observeInt
import binding.observeLong

class TimeWindowViewModel(private val triggerModel: TriggerModel) {

    val condition = ObservableInt()
    val polarity = ObservableInt()
    val timeValue = ObservableLong()

    //范围
    val startTime: Long
        get() = triggerModel.startTime
    val endTime: Long
        get() = triggerModel.endTime

    fun refresh() {
        condition.set(triggerModel.condition)
        polarity.set(triggerModel.polarity)
        timeValue.set(triggerModel.timeValue)
    }

    /**
     * refresh runs before the observers are attached, so filling the fields at construction does
     * not write anything back to the model.
     */
    init {
        refresh()

        condition.observeInt { if (triggerModel.condition != it) triggerModel.condition = it }
        polarity.observeInt { if (triggerModel.polarity != it) triggerModel.polarity = it }
        timeValue.observeLong { if (triggerModel.timeValue != it) triggerModel.timeValue = it }
    }
}
