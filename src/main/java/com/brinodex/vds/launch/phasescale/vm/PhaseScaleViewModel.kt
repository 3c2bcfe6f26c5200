/*
 * Keeps the shared PhaseScaleState singleton and this view model's bindable fields in sync in both
 * directions. On construction it first copies the model's enabled, phase and scale values into the
 * observable fields. It then registers a listener so plain-text setting events copy them again,
 * and attaches observers that write field changes back into the model. The listener is removed in
 * onCleared.
 */
package com.brinodex.vds.launch.phasescale.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableInt
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import binding.observeBoolean
import binding.observeInt
import com.brinodex.instr.InstrContextLog
import event.SettingEvent
import event.ChangeListener
import state.PhaseScaleState

class PhaseScaleViewModel : ViewModel() {
    private val model by lazy { PhaseScaleState.getInstance() }
    val enabled = ObservableBoolean()
    val phase = ObservableInt()
    val scale = ObservableInt()
    val phaseLive = MutableLiveData<Int>()
    val scaleLive = MutableLiveData<Int>()

    /**
     * Reacts only to PlainTextEvent; any other SettingEvent is ignored.
     */
    private val settingListener = object : ChangeListener<SettingEvent> {
        override fun onChange(type: SettingEvent) {
            if (type is SettingEvent.PlainTextEvent) {
                InstrContextLog.Trg.logd("prefFromPlainText")
                syncFromModel()
            }
        }
    }

    /**
     * Fields are filled from the model before any write-back observer is attached.
     */
    init {
        syncFromModel()
        model.addChangeListener(settingListener)
        enabled.observeBoolean {
            model.setEnabled(it)
        }
        phase.observeInt {
            model.setPhase(it)
        }
        scale.observeInt {
            model.setScale(it)
        }
        // observeForever has no lifecycle owner, so these observers stay attached for as long as
        // the LiveData objects exist.
        phaseLive.observeForever {
            model.updatePhase(it)
        }
        scaleLive.observeForever {
            model.updateScale(it)
        }
    }
    val leftConfig get() = model.getLeftConfig()
    val rightConfig get() = model.getRightConfig()

    override fun onCleared() {
        model.removeChangeListener(settingListener)
    }

    private fun syncFromModel() {
        InstrContextLog.Trg.logd("prefFromPlainText:${model.isEnabled()}")
        enabled.set(model.isEnabled())
        phase.set(model.getPhase())
        scale.set(model.getScale())
    }
}
