/*
 * Mirrors the two trigger levels of a TriggerModel into observable ints for binding and writes
 * edits back; refresh pulls the model values in, and the observers skip writes when the values
 * already match.
 */
package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableInt

import triggermodel.TriggerModel
import binding.observeInt

class LevelPairViewModel(private val triggerModel: TriggerModel) {
    val levelA = ObservableInt()//现在的值
    val levelB = ObservableInt()//现在的值

    fun refresh() {
        levelA.set(triggerModel.levelA)
        levelB.set(triggerModel.levelB)
    }

    init {
        refresh()

        levelA.observeInt { if (triggerModel.levelA != it) triggerModel.levelA = it }
        levelB.observeInt { if (triggerModel.levelB != it) triggerModel.levelB = it }
    }
}
