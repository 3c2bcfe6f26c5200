package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import binding.observeField
import binding.observeInt
import com.brinodex.instr.scope.trigger.ScopeTriggerType
import com.brinodex.instr.scope.trigger.SlopeType
import function.Consumer
import com.brinodex.vds.launch.scope.DeviceScope
import triggermodel.TriggerModel

enum class UserTriggerType { Edge, Pulse, S1Bus, S2Bus, Common }

/**
 * The trigger as the UI chooses it: edge, pulse width or one of the decode buses S1 and S2 (scope
 * trigger sources 8 and 9).
 */
class TriggerVM : ViewModel() {
    private val scope = DeviceScope.scope
    private val triggerModel = TriggerModel(scope)

    val s1Bus = TriggerViewModel(scope.waveSource.bus1, triggerModel)
    val s2Bus = TriggerViewModel(scope.waveSource.bus2, triggerModel)
    val pulseVM = TimeWindowViewModel(triggerModel)
    val triggerType = ObservableField(UserTriggerType.Edge)

    /** The trigger source: CH1..CH4 as 0..3, S1 and S2 as 8 and 9. */
    val source = ObservableInt(scope.getTrigger().source)

    /** The edge trigger; its `slope` is shown by the edge icon: 0 rising, 1 falling. */
    val edge = EdgeViewModel()

    class EdgeViewModel {
        val slope = ObservableInt()
    }

    /** Follows the scope's trigger: source, slope, and the bus trigger types from sources 8 and 9. */
    private var applying = false
    private val triggerHandle = scope.onTriggerChange(Consumer {
        if (applying) return@Consumer
        val trigger = scope.getTrigger()
        source.set(trigger.source)
        edge.slope.set(trigger.slopeTrigger.slope.ordinal)
        when (trigger.source) {
            8 -> triggerType.set(UserTriggerType.S1Bus)
            9 -> triggerType.set(UserTriggerType.S2Bus)
            else -> triggerType.set(if (trigger.type == ScopeTriggerType.Pulse) UserTriggerType.Pulse else UserTriggerType.Edge)
        }
    })

    init {
        source.observeInt { if (scope.getTrigger().source != it) scope.getTrigger().source = it }
        edge.slope.observeInt { scope.getTrigger().slopeTrigger.slope = SlopeType.values()[it] }
        triggerType.observeField {
            val trigger = scope.getTrigger()
            applying = true
            // A channel trigger leaves the bus sources 8 and 9 for CH1.
            if ((it == UserTriggerType.Edge || it == UserTriggerType.Pulse) && trigger.source > 7) trigger.source = 0
            when (it) {
                UserTriggerType.Edge -> trigger.type = ScopeTriggerType.Edge
                UserTriggerType.Pulse -> trigger.type = ScopeTriggerType.Pulse
                UserTriggerType.S1Bus -> trigger.source = 8
                UserTriggerType.S2Bus -> trigger.source = 9
                UserTriggerType.Common -> {}
            }
            applying = false
            source.set(trigger.source)
        }
    }

    override fun onCleared() {
        triggerHandle.unsubscribe()
    }
}
