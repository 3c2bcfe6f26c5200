/*
 * Posts a TriggerChangeEvent tagged TriggerChangeType.Type to EventBus for the given trigger;
 * every callback built by handleChange ends here.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.trigger.TriggerChangeType
import api.EventBus
import trigger.TriggerChangeEvent
import trigger.TriggerConfig

/**
 * 统一的触发变更通知工具
 */
object TriggerChangeNotifier {

    /**
     * 通知触发配置发生变化
     */
    fun notifyChange(trigger: TriggerConfig) {
        EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Type))
    }
}
