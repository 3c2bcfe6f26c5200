/*
 * Tests a trigger source's conversion between level codes and volts and how the level follows the
 * channel's scale and offset. It also tests the trigger's setter rules: the hold-off limits, and
 * the order of the change events posted when source or type changes. Each test uses a fresh
 * ScopeModel.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.ScopeControllers
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.instr.scope.trigger.ScopeTriggerCoupling
import com.brinodex.instr.scope.trigger.ScopeTriggerType
import com.brinodex.instr.scope.trigger.TriggerChangeType
import function.Consumer
import org.junit.Assert.assertEquals
import org.junit.Test

class TriggerTest {
    private val scope = ScopeModel(ScopeOption.defaultOption()) { ScopeControllers.getInstance() }

    @Test
    fun levelConvertsThroughChannelScaleAndOffset() {
        // Source 0 is CH1.
        val trigger = scope.getTrigger().sourceOptions[0]
        // CH1: offset 200, 1 V/div over 50 counts = 0.02 V per count
        trigger.level = 250
        // 250 is 50 counts above offset 200; 50 × 0.02 V is 1.0 V.
        assertEquals(1.0, trigger.levelVolt, 1e-9)
        assertEquals("1.00V", trigger.levelText)
        trigger.level = 500
        // Codes above 400 are clamped to 400.
        assertEquals(400, trigger.level)
        trigger.setLevelVoltAndUpdate(-1.0)
        // -1 V is -50 counts at 0.02 V per count, and 200 - 50 gives code 150.
        assertEquals(150, trigger.level)
    }

    @Test
    fun theStartLevelKeepsItsVoltsThroughAScaleChange() {
        val trigger = scope.getTrigger().sourceOptions[0]
        // The default level, code 150, reads -1 V; after the scale change it still reads -1 V, so
        // the level code moved with the scale.
        assertEquals("-1.00V", trigger.levelText)
        scope.getChannels()[0].scaleIndex = 8 // 0.5 V/div
        assertEquals("-1.00V", trigger.levelText)
    }

    @Test
    fun levelFollowsChannelScaleAndOffset() {
        val trigger = scope.getTrigger().sourceOptions[0]
        trigger.level = 250
        scope.getChannels()[0].scaleIndex = 8 // 0.5 V/div: 0.01 V per count
        trigger.followChannelScale()
        // Code 250 meant 1 V; at 0.01 V per count, 1 V is 100 counts, and 200 + 100 gives 300.
        assertEquals(300, trigger.level)
        scope.getChannels()[0].offset = 100
        trigger.followChannelOffset()
        // With offset 100, the same 1 V is 100 + 100 = 200.
        assertEquals(200, trigger.level)
        // a math source has no channel of its own and follows CH1
        val math = scope.getTrigger().sourceOptions[9]
        math.levelVolt = 0.5
        math.followChannelOffset()
        // 0.5 V at CH1's 0.01 V per count is 50 counts above offset 100, giving 150.
        assertEquals(150, math.level)
    }

    @Test
    fun settingsPostTheirChangesWithTheirRules() {
        val trigger = scope.getTrigger()
        val types = mutableListOf<TriggerChangeType>()
        val handle = scope.onTriggerChange(Consumer { if (it.trigger === trigger) types += it.type })
        trigger.holdOff = 50
        assertEquals(100L, trigger.holdOff)
        trigger.holdOff = 100_000_000_000
        // Hold-off is clamped into 100..10_000_000_000 ps: 50 becomes 100, and 100_000_000_000
        // becomes the upper limit.
        assertEquals(10_000_000_000L, trigger.holdOff)
        trigger.coupling = ScopeTriggerCoupling.AC
        types.clear()
        trigger.source = 8
        assertEquals(ScopeTriggerCoupling.DC, trigger.coupling)
        // Choosing source 8, math A, forces DC coupling, and the Coupling event is posted before
        // the Source event.
        assertEquals(listOf(TriggerChangeType.Coupling, TriggerChangeType.Source), types)
        types.clear()
        trigger.type = ScopeTriggerType.Pulse
        assertEquals(0, trigger.source)
        // Switching to Pulse resets the source to 0, and the Source event comes before the Type
        // event.
        assertEquals(listOf(TriggerChangeType.Source, TriggerChangeType.Type), types)
        handle.unsubscribe()
    }
}
