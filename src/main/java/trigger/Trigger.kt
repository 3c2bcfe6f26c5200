package trigger

import com.brinodex.instr.scope.trigger.BaudConfig
import com.brinodex.instr.scope.trigger.DataBitset
import com.brinodex.instr.scope.trigger.LinCondition
import com.brinodex.instr.scope.trigger.Polarity
import com.brinodex.instr.scope.trigger.ScopeTriggerCoupling
import com.brinodex.instr.scope.trigger.TimeCondition
import com.brinodex.instr.scope.trigger.TriggerChangeType

/** Anything whose changes go out as a [TriggerChangeEvent]. */
interface TriggerConfig

class TriggerChangeEvent(val trigger: TriggerConfig, val type: TriggerChangeType)

/** The trigger level of one source, as a level code and in volts. */
interface Trigger {
    var levelVolt: Double
    var level: Int
    fun updateLevel(pixel: Int)
    fun setLevelVoltAndUpdate(value: Double)
    val levelText: String
    fun clampLevel(level: Int): Int
    fun followChannelScale()
    fun followChannelOffset()

    companion object {
        /** Sources: CH1-4, 4..7 reserved, 8 and 9 the math channels A and B. */
        fun count(): Int = 10
    }
}

interface TimeTrigger {
    var coupling: ScopeTriggerCoupling
    var time: Long
    var timeCondition: TimeCondition
    var polarity: Polarity
}

interface LinTrigger {
    var baud: BaudConfig
    var condition: LinCondition
    var conditionID: DataBitset
    var conditionData: DataBitset
}
