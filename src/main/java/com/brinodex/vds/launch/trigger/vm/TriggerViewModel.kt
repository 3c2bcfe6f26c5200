/*
 * Presents one bus's trigger decode settings as observable fields for a data-bound screen, backed
 * by a ScopeTriggerModel created from that bus. Data flows both ways: observers attached in init
 * copy each field edit into the model, and a ChangeListener on the model re-reads only the field
 * named by each DecodeEvent for this bus. refresh re-reads every field at once and must run before
 * the observers are attached. The baud helpers replace a whole BaudConfig so the field reports a
 * change, and padZeros left-pads or trims hex text to a fixed width before formatting.
 */
package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt

import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.CANSType
import com.brinodex.instr.scope.decode.CANWhen
import com.brinodex.instr.scope.decode.DecodeChangeType
import com.brinodex.instr.scope.decode.LINSType
import com.brinodex.instr.scope.decode.LINWhen
import com.brinodex.instr.scope.trigger.BaudType

import triggermodel.ScopeTriggerModel
import triggermodel.TriggerModel
import binding.observeBoolean
import binding.observeField
import binding.observeInt
import format.ValueFormatter
import range.OffsetRange
import event.ChangeListener
import decode.Bus
import decode.DecodeEvent
import com.brinodex.instr.scope.trigger.BaudConfig

class TriggerViewModel(private val bus: Bus, triggerModel: TriggerModel) {
    /**
     * Every UI property, refresh, the listener and the observers in this class read and write this
     * model.
     */
    private val model = ScopeTriggerModel(bus)

    //二次封装面向界面的prop
    val switchEnabled = ObservableBoolean()
    /**
     * These getters read the model on each access and do not notify, so bindings see new values
     * only when they are re-evaluated.
     */
    val busNumber: Int
        get() = model.busNumber
    val canBaudRange: OffsetRange
        get() = model.canBaudRange
    val canBaudRate: Long
        get() = model.canBaudRate
    val linBaudRange: OffsetRange
        get() = model.linBaudRange
    val linBaudRate: Long
        get() = model.linBaudRate
    val linIdValue: String
        get() = model.linIdValue

    val busType = ObservableField<BusType>()
    val channel = ObservableInt()

    val linsType = ObservableField<LINSType>()
    val linWhen = ObservableField<LINWhen>()
    val linFrameId = ObservableField<String>()
    val linIdAndData = ObservableField<String>()
    val linDataBytes = ObservableField<String>()
    val linData = ObservableField<String>()
    val linBaud = ObservableField<BaudConfig>()

    val canSource = ObservableInt()
    val canSType = ObservableField<CANSType>()
    val canWhen = ObservableField<CANWhen>()
    val canRemoteId = ObservableField<String>()
    val canDataId = ObservableField<String>()
    val canRAndDId = ObservableField<String>()
    val canIdAndData = ObservableField<String>()
    val canDataBytes = ObservableField<String>()
    val canData = ObservableField<String>()
    val canBaud = ObservableField<BaudConfig>()

    /**
     * Left-pads with zeros up to width, or keeps only the last width characters when the text is
     * longer, then formats the result; for example "1F" with width 4 gives "001F", and "12345"
     * with width 4 gives "2345". Width 0 yields an empty string before formatting.
     */
    fun padZeros(hex: String, width: Int): String {
        val sb = StringBuffer(hex)//构造一个StringBuffer对象
        var length = hex.length//原始字符长度
        if (length < width) {
            while (length < width) {
                sb.insert(0, "0")//在StringBuffer的开头添加零
                length++
            }
            return ValueFormatter.format(sb.toString())//重新转换为字符
        } else
            return ValueFormatter.format(sb.substring(length - width, length))
    }

    /**
     * Replaces the index and keeps the type; a Common baud takes that preset's rate (2400, 9600,
     * 19200), a Custom one keeps its rate. An empty field falls back to rate 0 and Custom.
     * A new BaudConfig is built so set() receives a different object and notifies.
     */
    fun setBaudValue(baud: ObservableField<BaudConfig>, value: Int) {
        val type = baud.get()?.type ?: BaudType.Custom
        baud.set(BaudConfig(presetRate(type, value) ?: baud.get()?.rate ?: 0, type, value))
    }

    /**
     * Replaces the type and keeps the index; Common takes the index's preset rate, as in
     * setBaudValue. The index falls back to 0 when the field is empty.
     */
    fun setBaudType(baud: ObservableField<BaudConfig>, type: BaudType) {
        val index = baud.get()?.index ?: 0
        baud.set(BaudConfig(presetRate(type, index) ?: baud.get()?.rate ?: 0, type, index))
    }

    /**
     * Preset rates exist only for Common; for example Common index 1 gives 9600, while index 3 or
     * any Custom type gives null, so callers keep the field's current rate or fall back to 0.
     */
    private fun presetRate(type: BaudType, index: Int): Long? =
        if (type == BaudType.Common) listOf(2400L, 9600L, 19200L).getOrNull(index) else null

    /**
     * Keeps the current type and index, defaulting to Custom and 0 on an empty field, and builds a
     * new BaudConfig so the field notifies.
     */
    fun setBaudRate(baud: ObservableField<BaudConfig>, value: Long) {
        baud.set(BaudConfig(value, baud.get()?.type ?: BaudType.Custom, baud.get()?.index ?: 0))
    }

    /**
     * Copies every value from the model; after init, each field whose value changes also fires its
     * observer, which writes that same value back to the model.
     */
    fun refresh() {
        switchEnabled.set(model.switchEnabled)
        busType.set(model.busType)
        channel.set(model.channel)
        linsType.set(model.linsType)
        linWhen.set(model.linWhen)
        linFrameId.set(model.linFrameId)
        linIdAndData.set(model.linIdAndData)
        linDataBytes.set(model.linDataBytes)
        linData.set(model.linData)
        linBaud.set(model.linBaud)
        canSource.set(model.canSource)
        canSType.set(model.canSType)
        canWhen.set(model.canWhen)
        canRemoteId.set(model.canRemoteId)
        canDataId.set(model.canDataId)
        canRAndDId.set(model.canRAndDId)
        canIdAndData.set(model.canIdAndData)
        canDataBytes.set(model.canDataBytes)
        canData.set(model.canData)
        canBaud.set(model.canBaud)
    }

    private val listener = object : ChangeListener<DecodeEvent> {
        // Each change type re-reads only its own field from the model; types not listed are
        // ignored and change nothing.
        override fun onChange(type: DecodeEvent) {
            // 只处理本总线的事件
            if (type.bus.number != bus.number) return
            when (type.changeType) {
                DecodeChangeType.Switch -> switchEnabled.set(model.switchEnabled)
                DecodeChangeType.BusType -> busType.set(model.busType)
                DecodeChangeType.LINSource -> channel.set(model.channel)
                DecodeChangeType.LINSType -> linsType.set(model.linsType)
                DecodeChangeType.LINWhen -> linWhen.set(model.linWhen)
                // An ID change updates only the ID field that the current linWhen uses; for other
                // LINWhen values nothing is refreshed. linDataBytes has no case in this listener
                // and is updated only by refresh.
                DecodeChangeType.LINID -> {
                    when (model.linWhen) {
                        LINWhen.FrameID -> linFrameId.set(model.linFrameId)
                        LINWhen.IDAndData -> linIdAndData.set(model.linIdAndData)
                        else -> {
                        }
                    }
                }
                DecodeChangeType.LINData -> linData.set(model.linData)
                DecodeChangeType.LINBaud -> linBaud.set(model.linBaud)

                DecodeChangeType.CANSource -> canSource.set(model.canSource)
                DecodeChangeType.CANSType -> canSType.set(model.canSType)
                DecodeChangeType.CANWhen -> canWhen.set(model.canWhen)
                // Likewise the CAN ID lands in one of four fields chosen by canWhen; canDataBytes,
                // like linDataBytes, is re-read only by refresh.
                DecodeChangeType.CANID -> {
                    when (model.canWhen) {
                        CANWhen.RemoteID -> canRemoteId.set(model.canRemoteId)
                        CANWhen.DataID -> canDataId.set(model.canDataId)
                        CANWhen.RAndDID -> canRAndDId.set(model.canRAndDId)
                        CANWhen.IDAndData -> canIdAndData.set(model.canIdAndData)
                        else -> {
                        }
                    }
                }
                DecodeChangeType.CANData -> canData.set(model.canData)
                DecodeChangeType.CANBaud -> canBaud.set(model.canBaud)
                else -> {
                }
            }
        }
    }

    /**
     * refresh runs before any observer is attached, so filling the fields at construction does not
     * write values back to the model.
     */
    init {
        refresh()
        model.addListener(listener)
        // Unlike the other trigger view models, these observers write to the model without first
        // comparing against the model's current value.
        switchEnabled.observeBoolean { model.switchEnabled = it }

        busType.observeField { model.busType = it }
        channel.observeInt { model.channel = it }

        linsType.observeField { model.linsType = it }
        linWhen.observeField { model.linWhen = it }
        linFrameId.observeField { model.linFrameId = it }
        linIdAndData.observeField { model.linIdAndData = it }
        linDataBytes.observeField { model.linDataBytes = it }
        linData.observeField { model.linData = it }
        linBaud.observeField { model.linBaud = it }

        canSource.observeInt { model.canSource = it }
        canSType.observeField { model.canSType = it }
        canWhen.observeField { model.canWhen = it }
        canRemoteId.observeField { model.canRemoteId = it }
        canDataId.observeField { model.canDataId = it }
        canRAndDId.observeField { model.canRAndDId = it }
        canIdAndData.observeField { model.canIdAndData = it }
        canDataBytes.observeField { model.canDataBytes = it }
        canData.observeField { model.canData = it }
        canBaud.observeField { model.canBaud = it }
    }

}
