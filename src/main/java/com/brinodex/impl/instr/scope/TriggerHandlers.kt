/*
 * Builds a callback that ignores the property and both values and only forwards to
 * TriggerChangeNotifier.
 */
package com.brinodex.impl.instr.scope

import kotlin.reflect.KProperty
import trigger.TriggerConfig

/**
 * 创建一个触发改变的回调处理器
 */
fun <T> handleChange(trigger: TriggerConfig): (KProperty<*>, T, T) -> Unit {
    return { _, _, _ ->
        TriggerChangeNotifier.notifyChange(trigger)
    }
}
