/*
 * Holds the decode settings of the two serial buses and announces their changes. Each Bus property
 * is an observable delegate built by setting, which posts a DecodeChangeEvent with the property's
 * change type and the bus whenever an assignment brings a value unequal to the old one. DecoderApi
 * exposes its two buses and passes them on as the bus1 and bus2 of a WaveSource.
 */
package decode

import api.EventBus
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.CANSType
import com.brinodex.instr.scope.decode.CANWhen
import com.brinodex.instr.scope.decode.DecodeChangeType
import com.brinodex.instr.scope.decode.LINSType
import com.brinodex.instr.scope.decode.LINWhen
import com.brinodex.instr.scope.trigger.BaudConfig
import com.brinodex.instr.scope.trigger.BaudType
import wave.WaveSource
import kotlin.properties.Delegates

/**
 * The decode settings of serial bus S[number]. A change posts a [DecodeChangeEvent] naming it,
 * with this bus as its source.
 */
class Bus(val number: Int) {
    /**
     * The callback runs after each assignment, and the equality check drops reassignments of the
     * same value, so setting isEnabled to false twice posts nothing the second time. Several
     * properties share one change type, such as the four CAN identifiers, so a listener cannot
     * tell from the type alone which of them changed.
     */
    private fun <T> setting(initial: T, type: DecodeChangeType) =
        Delegates.observable(initial) { _, old, new -> if (old != new) EventBus.post(DecodeChangeEvent(type, this)) }

    var isEnabled by setting(false, DecodeChangeType.Switch)
    var busType by setting(BusType.CAN, DecodeChangeType.BusType)

    /**
     * The default source follows the bus number: bus 1 starts on source index 0, bus 2 on index 1.
     */
    var linSource by setting(number - 1, DecodeChangeType.LINSource)
    var linsType by setting(LINSType.High, DecodeChangeType.LINSType)
    var linWhen by setting(LINWhen.Sync, DecodeChangeType.LINWhen)
    var linFrameId by setting("00", DecodeChangeType.LINID)
    var linIdAndData by setting("00", DecodeChangeType.LINID)
    var linDataBytes by setting("1", DecodeChangeType.LINData)
    var linData by setting("00", DecodeChangeType.LINData)
    var linBaud by setting(BaudConfig(19200, BaudType.Common, 2), DecodeChangeType.LINBaud)

    var canSource by setting(number - 1, DecodeChangeType.CANSource)
    var canSType by setting(CANSType.CAN_H, DecodeChangeType.CANSType)
    var canWhen by setting(CANWhen.FStart, DecodeChangeType.CANWhen)
    var canRemoteId by setting("000", DecodeChangeType.CANID)
    var canDataId by setting("000", DecodeChangeType.CANID)
    var canRAndDId by setting("000", DecodeChangeType.CANID)
    var canIdAndData by setting("000", DecodeChangeType.CANID)
    var canDataBytes by setting("1", DecodeChangeType.CANData)
    var canData by setting("00", DecodeChangeType.CANData)
    var canBaud by setting(BaudConfig(500_000, BaudType.Common, 5), DecodeChangeType.CANBaud)
}

/** A decode change of one bus, as the trigger view models receive it. */
class DecodeEvent(val bus: Bus, val changeType: DecodeChangeType)

class DecodeChangeEvent(val type: DecodeChangeType, val source: Any?)

interface DecoderApi : WaveSource {
    val first: Bus
    val second: Bus
    override val bus1: Bus get() = first
    override val bus2: Bus get() = second
}
