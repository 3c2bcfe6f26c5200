package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableInt
import androidx.databinding.ObservableLong

import triggermodel.TriggerModel
import binding.observeInt
import binding.observeLong

/**
 * Two-way binding of the window values to the trigger model. startTime and endTime are read from
 * the model on each access.
 */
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
        condition.set(triggerModel.firstValue)
        polarity.set(triggerModel.secondValue)
        timeValue.set(triggerModel.timeValue)
    }

    init {
        refresh()

        // Equal values are skipped, so refresh() does not echo its values back into the model.
        condition.observeInt { if (triggerModel.firstValue != it) triggerModel.firstValue = it }
        polarity.observeInt { if (triggerModel.secondValue != it) triggerModel.secondValue = it }
        timeValue.observeLong { if (triggerModel.timeValue != it) triggerModel.timeValue = it }
    }
}
