package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.trigger.BaudConfig
import com.brinodex.instr.scope.trigger.BaudType
import com.brinodex.instr.scope.trigger.CanByteLength
import com.brinodex.instr.scope.trigger.CanInputType
import com.brinodex.instr.scope.trigger.CanTriggerSettings
import com.brinodex.instr.scope.trigger.Cancondition
import com.brinodex.instr.scope.trigger.CanconditionType
import com.brinodex.instr.scope.trigger.DataBitset
import com.brinodex.instr.scope.trigger.IDFormat
import kotlin.properties.Delegates

/**
 * CAN 触发的参数,每次修改都会通知 [trigger]
 */
class CanTriggerSettingsImpl(private val trigger: ScopeTriggerImpl) : CanTriggerSettings {

    /**
     * 输入类型(默认[CanInputType.CAN_H])
     */
    override var inputType: CanInputType by Delegates.observable(CanInputType.CAN_H, handleChange(trigger))

    /**
     * 采样点(默认5)
     */
    override var samplePoint: Long by Delegates.observable(5L, handleChange(trigger))

    /**
     * 波特率(默认1M)
     */
    override var baud: BaudConfig by Delegates.observable(
        BaudConfig(1000000L, BaudType.Common, 0),
        handleChange(trigger)
    )

    /**
     * 条件(默认[Cancondition.Start])
     */
    override var condition: Cancondition by Delegates.observable(Cancondition.Start, handleChange(trigger))

    /**
     * 条件类型(默认[CanconditionType.Data])
     */
    override var conditionType: CanconditionType by Delegates.observable(
        CanconditionType.Data,
        handleChange(trigger)
    )

    /**
     * 条件ID类型(默认[IDFormat.Standard])
     */
    override var conditionIDFormat: IDFormat by Delegates.observable(IDFormat.Standard, handleChange(trigger))

    /**
     * 条件ID-数据
     */
    override var conditionIDData: DataBitset by Delegates.observable(
        DataBitset(0x00L, 0x00L, 0xffffffffL),
        handleChange(trigger)
    )

    /**
     * 条件-数据字节长度(默认[CanByteLength.One])
     */
    override var byteLength: CanByteLength by Delegates.observable(CanByteLength.One, handleChange(trigger))


    /**
     * 条件-数据位数据(默认全0)
     */
    override var dataData: DataBitset by Delegates.observable(
        DataBitset(0x00L, 0x00L, 0x00L),
        handleChange(trigger)
    )

}
