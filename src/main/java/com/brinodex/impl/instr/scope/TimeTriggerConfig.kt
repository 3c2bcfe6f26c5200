/*
 * Holds coupling, time, time condition and polarity for time-based triggers. Coupling, condition
 * and polarity are observable delegates that post a change event on every write. Time has its own
 * setter, which clamps to the trigger's range and calls trigger.notifyTimeChanged instead.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.trigger.Polarity
import com.brinodex.instr.scope.trigger.ScopeTriggerCoupling
import com.brinodex.instr.scope.trigger.TimeCondition
import com.brinodex.util.clampInRange
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import trigger.TimeTrigger

/**
 * 时间类触发的配置：耦合、时间、时间条件、极性
 */
class TimeTriggerConfig(private val trigger: ScopeTriggerImpl) : TimeTrigger {

    override var coupling by TimePropCoupling(ScopeTriggerCoupling.DC, handleChange(trigger))

    /**
     * 写入时限制在触发器允许的范围内，并通知触发器
     */
    override var time: Long = trigger.duration
        set(value) {
            // Clamping happens before the notice, so notifyTimeChanged sees the stored in-range
            // value. The initial value from trigger.duration is not clamped, because initialisers
            // bypass the setter.
            field = clampInRange(trigger.timeRange, value)
            trigger.notifyTimeChanged()
        }

    /**
     * The default condition is LessThan and the default polarity Positive; both notify even when
     * given the same value again.
     */
    override var timeCondition by TimePropTimeCondition(TimeCondition.LessThan, handleChange(trigger))
    override var polarity by TimePropPolarity(Polarity.Positive, handleChange(trigger))

    /**
     * These follow the same pattern as LinTriggerConfig's delegates: writes are always accepted,
     * then the callback receives the property and the old and new values.
     */
    private class TimePropCoupling(
        value: ScopeTriggerCoupling,
        private val callback: (KProperty<*>, ScopeTriggerCoupling, ScopeTriggerCoupling) -> Unit
    ) : ObservableProperty<ScopeTriggerCoupling>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: ScopeTriggerCoupling, newValue: ScopeTriggerCoupling): Boolean =
            true

        override fun afterChange(property: KProperty<*>, oldValue: ScopeTriggerCoupling, newValue: ScopeTriggerCoupling) {
            callback.invoke(property, oldValue, newValue)
        }
    }

    private class TimePropTimeCondition(
        value: TimeCondition,
        private val callback: (KProperty<*>, TimeCondition, TimeCondition) -> Unit
    ) : ObservableProperty<TimeCondition>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: TimeCondition, newValue: TimeCondition): Boolean = true

        override fun afterChange(property: KProperty<*>, oldValue: TimeCondition, newValue: TimeCondition) {
            callback.invoke(property, oldValue, newValue)
        }
    }

    private class TimePropPolarity(
        value: Polarity,
        private val callback: (KProperty<*>, Polarity, Polarity) -> Unit
    ) : ObservableProperty<Polarity>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: Polarity, newValue: Polarity): Boolean = true

        override fun afterChange(property: KProperty<*>, oldValue: Polarity, newValue: Polarity) {
            callback.invoke(property, oldValue, newValue)
        }
    }
}
