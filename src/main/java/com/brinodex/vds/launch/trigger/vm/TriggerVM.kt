package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import binding.observeField
import com.brinodex.instr.scope.trigger.ScopeTriggerType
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

    init {
        triggerType.observeField {
            val trigger = scope.getTrigger()
            when (it) {
                UserTriggerType.Edge -> trigger.type = ScopeTriggerType.Edge
                UserTriggerType.Pulse -> trigger.type = ScopeTriggerType.Pulse
                UserTriggerType.S1Bus -> trigger.source = 8
                UserTriggerType.S2Bus -> trigger.source = 9
                UserTriggerType.Common -> {}
            }
        }
    }
}
