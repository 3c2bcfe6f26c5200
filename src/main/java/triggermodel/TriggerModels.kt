package triggermodel

import api.EventBus
import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.ScopeDevice
import com.brinodex.instr.scope.decode.LINWhen
import com.brinodex.instr.scope.trigger.Polarity
import com.brinodex.instr.scope.trigger.ScopeTriggerModifier
import com.brinodex.instr.scope.trigger.TimeCondition
import decode.Bus
import decode.DecodeEvent
import event.ChangeListener
import function.Consumer
import range.OffsetRange

/** The decode-trigger settings of one bus, read and written through the scope's [Bus]. */
class ScopeTriggerModel(private val bus: Bus) {
    var switchEnabled by bus::isEnabled
    var busType by bus::busType
    var channel by bus::linSource
    var linsType by bus::linsType
    var linWhen by bus::linWhen
    var linFrameId by bus::linFrameId
    var linIdAndData by bus::linIdAndData
    var linDataBytes by bus::linDataBytes
    var linData by bus::linData
    var linBaud by bus::linBaud
    var canSource by bus::canSource
    var canSType by bus::canSType
    var canWhen by bus::canWhen
    var canRemoteId by bus::canRemoteId
    var canDataId by bus::canDataId
    var canRAndDId by bus::canRAndDId
    var canIdAndData by bus::canIdAndData
    var canDataBytes by bus::canDataBytes
    var canData by bus::canData
    var canBaud by bus::canBaud

    /** The bus number, 1 for S1 and 2 for S2. */
    val busNumber: Int get() = bus.number

    /** Custom baud limits and current rate of CAN, then of LIN, as the panels read them. */
    val canBaudRange = OffsetRange(10_000, 1_000_000)
    val canBaudRate: Long get() = canBaud.rate
    val linBaudRange = OffsetRange(1_000, 20_000)
    val linBaudRate: Long get() = linBaud.rate

    /** The LIN ID the current condition matches, empty when it matches none. */
    val linIdValue: String
        get() = when (linWhen) {
            LINWhen.FrameID -> linFrameId
            LINWhen.IDAndData -> linIdAndData
            else -> ""
        }

    fun addListener(listener: ChangeListener<DecodeEvent>) {
        EventBus.register(ScopeModel.DecodeChangeListener(Consumer { e ->
            if (e.source === bus) listener.onChange(DecodeEvent(bus, e.type))
        }))
    }
}

/** Level pair and pulse-width settings of the scope trigger. Times are in ps. */
class TriggerModel(private val scope: ScopeDevice) {
    private val trigger get() = scope.getTrigger()
    private val pulse get() = trigger.pulseTrigger
    private val sources get() = trigger.sourceOptions

    var levelA: Int
        get() = sources[trigger.source].level
        set(value) { sources[trigger.source].level = value }
    var levelB: Int
        get() = trigger.level
        set(value) { trigger.level = value }

    val lowerBound: Long get() = startTime
    val upperBound: Long get() = endTime
    var pulseWidth: Long
        get() = pulse.time
        set(value) { pulse.time = value }
    var modifier: ScopeTriggerModifier
        get() = trigger.modifier
        set(value) { trigger.modifier = value }

    /** Condition <, >, = or ≠ as 0..3. */
    var condition: Int
        get() = pulse.timeCondition.ordinal
        set(value) { pulse.timeCondition = TimeCondition.values()[value] }

    /** Polarity + or − as 0 or 1. */
    var polarity: Int
        get() = pulse.polarity.ordinal
        set(value) { pulse.polarity = Polarity.values()[value] }
    var timeValue: Long
        get() = pulse.time
        set(value) { pulse.time = value }

    val startTime: Long get() = scope.options.timeMin()
    val endTime: Long get() = scope.options.timeMax()
}
