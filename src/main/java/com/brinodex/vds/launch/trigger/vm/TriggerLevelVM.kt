package com.brinodex.vds.launch.trigger.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import binding.observeField
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.CANSType
import com.brinodex.vds.launch.scope.DeviceScope
import decode.Bus
import function.Consumer

/** A bus made the active trigger: S1 ([Primary]) or S2 ([Secondary]), with its bus type and CAN line. */
sealed class BusTriggerValue(val busType: BusType, val canSType: CANSType) {
    class Primary(busType: BusType, canSType: CANSType) : BusTriggerValue(busType, canSType)
    class Secondary(busType: BusType, canSType: CANSType) : BusTriggerValue(busType, canSType)
}

/**
 * The trigger levels as the level bar and the menus show them. The bar moves the level of the
 * trigger source's channel; a bus trigger uses the threshold of the bus's source channel.
 * Setting [busTriggerValue] makes that bus the scope's trigger (source 8 for S1, 9 for S2).
 */
class TriggerLevelVM : ViewModel() {
    private val scope = DeviceScope.scope
    private val trigger get() = scope.getTrigger()
    private val bus1: Bus get() = scope.waveSource.bus1
    private val bus2: Bus get() = scope.waveSource.bus2

    /** The bar is shown while the channel whose level it moves is displayed. */
    val visibleState = ObservableBoolean(true)
    val busTriggerValue = ObservableField<BusTriggerValue>()
    val levelText = ObservableField("")
    private val s1LevelText = ObservableField("")
    private val s2LevelText = ObservableField("")

    val s1CanSType: CANSType get() = bus1.canSType
    val s2CanSType: CANSType get() = bus2.canSType

    fun s1BusType(): BusType = bus1.busType
    fun s2BusType(): BusType = bus2.busType
    fun s1Level(): ObservableField<String> = s1LevelText
    fun s2Level(): ObservableField<String> = s2LevelText

    private val handles = listOf(
        scope.onTriggerChange(Consumer { refresh() }),
        scope.onChannelChange(Consumer { refresh() }),
        scope.onDecodeChange(Consumer { refresh() })
    )

    init {
        refresh()
        busTriggerValue.observeField {
            trigger.source = if (it is BusTriggerValue.Primary) 8 else 9
        }
    }

    private fun sourceChannel(bus: Bus): Int = if (bus.busType == BusType.LIN) bus.linSource else bus.canSource

    /** The channel (0..3) whose trigger level the bar shows and moves. */
    fun levelChannel(): Int = when (trigger.source) {
        8 -> sourceChannel(bus1)
        9 -> sourceChannel(bus2)
        else -> trigger.source.coerceIn(0, scope.options.channelCount() - 1)
    }

    fun level(): Int = trigger.sourceOptions[levelChannel()].level

    fun setLevel(level: Int) {
        trigger.sourceOptions[levelChannel()].level = level
        refresh()
    }

    fun levelRange(): Pair<Int, Int> = scope.options.levelRange()

    fun refresh() {
        levelText.set(trigger.sourceOptions[levelChannel()].levelText)
        s1LevelText.set(trigger.sourceOptions[sourceChannel(bus1)].levelText)
        s2LevelText.set(trigger.sourceOptions[sourceChannel(bus2)].levelText)
        visibleState.set(scope.getChannels()[levelChannel()].isDisplayed())
    }

    override fun onCleared() {
        handles.forEach { it.unsubscribe() }
    }
}
