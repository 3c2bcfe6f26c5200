/*
 * Declares the scope's trigger settings as one interface: the per-type settings (slope, pulse,
 * CAN, LIN) sit beside the settings all types share. A default method re-aligns the current
 * source's level after a channel's scale changes.
 */
package triggers

import com.brinodex.instr.scope.Channel
import com.brinodex.instr.scope.trigger.CanTriggerSettings
import com.brinodex.instr.scope.trigger.ScopeTriggerCoupling
import com.brinodex.instr.scope.trigger.ScopeTriggerModifier
import com.brinodex.instr.scope.trigger.ScopeTriggerType
import com.brinodex.instr.scope.trigger.SlopeType
import trigger.LinTrigger
import trigger.TimeTrigger
import trigger.Trigger
import trigger.TriggerConfig

/** The scope's trigger settings. */
interface ScopeTrigger : TriggerConfig {
    var single: Boolean
    val slopeTrigger: SlopeTrigger
    val pulseTrigger: TimeTrigger
    val canTrigger: CanTriggerSettings
    val linTrigger: LinTrigger
    var level: Int
    var coupling: ScopeTriggerCoupling
    var type: ScopeTriggerType
    var source: Int
    var modifier: ScopeTriggerModifier
    var holdOff: Long
    /**
     * Indexed by [source], so the level of the active source is sourceOptions[source].
     */
    val sourceOptions: List<Trigger>
    val slopeOptions: List<Trigger>
    val modifierOptions: List<Trigger>

    /** Moves the current source's level so that it keeps its volts on [channel]'s new scale. */
    fun applyConfig(channel: Channel) {
        // getOrNull turns a source index outside the list into a no-op instead of an exception.
        sourceOptions.getOrNull(source)?.followChannelScale()
    }
}

interface SlopeTrigger {
    var slope: SlopeType
}
