/*
 * Holds the four LIN trigger settings as observable delegated properties. Every assignment, even
 * of an equal value, runs a handleChange callback that posts a change event for the owning
 * ScopeTriggerImpl. No setter rejects or adjusts a value.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.trigger.BaudConfig
import com.brinodex.instr.scope.trigger.BaudType
import com.brinodex.instr.scope.trigger.DataBitset
import com.brinodex.instr.scope.trigger.LinCondition
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import trigger.LinTrigger

/**
 * LIN 触发需要的配置
 * 1. 波特率
 * 2. 触发条件
 * 3. 条件ID
 * 4. 条件数据
 */
class LinTriggerConfig(private val trigger: ScopeTriggerImpl) : LinTrigger {

    /**
     * Defaults to 600 with BaudType.Common and 0; handleChange(trigger) infers its type parameter
     * from the delegate's callback type.
     */
    override var baud by LinPropBaud(BaudConfig(600, BaudType.Common, 0), handleChange(trigger))

    override var condition by LinPropCondition(LinCondition.Break, handleChange(trigger))

    /**
     * The ID defaults to DataBitset(0, 0, 0xFFFFFFFF), while the data below defaults to
     * DataBitset(0, 0, 0).
     */
    override var conditionID by LinPropConditionId(DataBitset(0, 0, 0xFFFFFFFF), handleChange(trigger))

    override var conditionData by LinPropConditionData(DataBitset(0, 0, 0), handleChange(trigger))


    /**
     * The four delegate classes differ only in value type: each lets every write through, then
     * forwards the property and the old and new values to the callback.
     */
    private class LinPropBaud(
        value: BaudConfig,
        private val callback: (KProperty<*>, BaudConfig, BaudConfig) -> Unit
    ) : ObservableProperty<BaudConfig>(value) {
        // Returning true means the new value is always stored before afterChange runs.
        override fun beforeChange(property: KProperty<*>, oldValue: BaudConfig, newValue: BaudConfig): Boolean = true
        // This runs after the field is updated, so anything reading this property from the
        // callback already sees newValue.
        override fun afterChange(property: KProperty<*>, oldValue: BaudConfig, newValue: BaudConfig) {
            callback.invoke(property, oldValue, newValue)
        }
    }

    private class LinPropCondition(
        value: LinCondition,
        private val callback: (KProperty<*>, LinCondition, LinCondition) -> Unit
    ) : ObservableProperty<LinCondition>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: LinCondition, newValue: LinCondition): Boolean =
            true

        override fun afterChange(property: KProperty<*>, oldValue: LinCondition, newValue: LinCondition) {
            callback.invoke(property, oldValue, newValue)
        }
    }

    private class LinPropConditionId(
        value: DataBitset,
        private val callback: (KProperty<*>, DataBitset, DataBitset) -> Unit
    ) : ObservableProperty<DataBitset>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: DataBitset, newValue: DataBitset): Boolean = true

        override fun afterChange(property: KProperty<*>, oldValue: DataBitset, newValue: DataBitset) {
            callback.invoke(property, oldValue, newValue)
        }
    }

    private class LinPropConditionData(
        value: DataBitset,
        private val callback: (KProperty<*>, DataBitset, DataBitset) -> Unit
    ) : ObservableProperty<DataBitset>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: DataBitset, newValue: DataBitset): Boolean = true

        override fun afterChange(property: KProperty<*>, oldValue: DataBitset, newValue: DataBitset) {
            callback.invoke(property, oldValue, newValue)
        }
    }


}
