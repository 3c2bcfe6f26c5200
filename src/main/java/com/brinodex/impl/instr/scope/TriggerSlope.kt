/*
 * Holds a trigger's slope direction. Every assignment, even to the same value, stores it, then
 * notifies through TriggerChangeNotifier and finally posts a Level event for the owning trigger.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.trigger.SlopeType
import com.brinodex.instr.scope.trigger.TriggerChangeType
import api.EventBus
import triggers.SlopeTrigger
import trigger.TriggerChangeEvent

internal class TriggerSlope(private val trigger: ScopeTriggerImpl):SlopeTrigger {

    override var slope: SlopeType = SlopeType.Raise
        set(value) {
            field = value

            // The notifier runs before the EventBus post, so listeners see these two in that
            // order.
            TriggerChangeNotifier.notifyChange(trigger)
            EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Level))
        }
}
