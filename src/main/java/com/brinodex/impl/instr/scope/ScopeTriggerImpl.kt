/*
 * Holds a scope's trigger settings and announces each change on the EventBus as a
 * TriggerChangeEvent tagged with what changed. Plain properties post from their setters, and the
 * rest delegate to private ObservableProperty subclasses that accept every value and post from
 * afterChange. The slope, pulse, CAN and LIN configs receive this instance so they can report
 * changes for it. Some changes cascade: a non-Edge type resets a source above 7, and a source
 * above 7 forces DC coupling, each step posting its own event.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.Channel
import com.brinodex.instr.scope.trigger.ScopeTriggerCoupling
import com.brinodex.instr.scope.trigger.ScopeTriggerModifier
import com.brinodex.instr.scope.trigger.ScopeTriggerType
import com.brinodex.instr.scope.trigger.TriggerChangeType
import com.brinodex.util.clamp
import com.brinodex.util.log.log
import api.EventBus
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import com.brinodex.instr.scope.trigger.CanTriggerSettings
import trigger.TimeTrigger
import trigger.LinTrigger
import triggers.ScopeTrigger
import triggers.SlopeTrigger
import trigger.Trigger
import trigger.TriggerChangeEvent

class ScopeTriggerImpl(private val scope: ScopeModel) : ScopeTrigger {

    /**
     * Read through the scope on every access, so option changes are seen immediately.
     */
    val scopeOption get() = scope.options

    // region Time
    internal val timeRange: LongRange by lazy {
        // Built once on first use, so later changes to the options do not move this range.
        LongRange(scopeOption.timeMin(), scopeOption.timeMax())
    }
    /**
     * Recomputed from the options on each read.
     */
    val duration get() = scopeOption.duration()

    /**
     * ObservableProperty calls afterChange even when the value is unchanged, so every assignment
     * posts a Single event.
     */
    override var single: Boolean by SingleObservable(false, this)

    // endregion

    // region Slope
    override val slopeTrigger: SlopeTrigger = TriggerSlope(this)
    // endregion

    // region Pulse
    override val pulseTrigger: TimeTrigger = TimeTriggerConfig(this)
    // endregion

    // region CAN
    override val canTrigger: CanTriggerSettings = CanTriggerSettingsImpl(this)
    // endregion

    // region Lin
    override val linTrigger: LinTrigger = LinTriggerConfig(this)
    // endregion

    // region flat
    override var level: Int = 3
        set(value) {
            field = value
            // Level is stored without bounds and posts even if unchanged.
            EventBus.post(TriggerChangeEvent(this, TriggerChangeType.Level))
        }

    override var coupling: ScopeTriggerCoupling by CouplingObservable(ScopeTriggerCoupling.DC, this)
    override var type: ScopeTriggerType by TypeObservable(ScopeTriggerType.Edge, this)
    /**
     * Named argument because the delegate's second parameter is called trigger.
     */
    override var source: Int by SourceObservable(0, trigger = this)

    /**
     * Only this class can assign it, and each assignment posts a Source event.
     */
    internal var multiSource: Pair<Int, Int> by MultiSourceObservable(Pair(0, 1), this)
        private set

    override var modifier: ScopeTriggerModifier by ModifierObservable(ScopeTriggerModifier.Auto, trigger = this)
    override var holdOff: Long = 200
        set(value) {
            // Bounds of 100 and 10_000_000_000 are applied through the util clamp before storing
            // and posting HoldOff.
            field = LongRange(100, 10_000_000_000).clamp(value)

            EventBus.post(TriggerChangeEvent(this, TriggerChangeType.HoldOff))
        }
    // endregion

    // region options
    override val sourceOptions: List<Trigger> = (0 until Trigger.count()).map { index ->
        TriggerController(scope, index) {
            // Each list holds one TriggerController per index from 0 until Trigger.count(), and
            // each controller's callback posts a Level event.
            EventBus.post(TriggerChangeEvent(this, TriggerChangeType.Level))
        }
    }

    override val slopeOptions: List<Trigger> = (0 until Trigger.count()).map { index ->
        TriggerController(scope, index) {
            // A separate set of controllers over the same index range.
            EventBus.post(TriggerChangeEvent(this, TriggerChangeType.Level))
        }
    }

    override val modifierOptions: List<Trigger> = (0 until Trigger.count()).map { index ->
        TriggerController(scope, index) {
            // A third, independent set built the same way.
            EventBus.post(TriggerChangeEvent(this, TriggerChangeType.Level))
        }
    }
    // endregion

    fun notifyTimeChanged() {
        // Time values here have no setters, so callers use this to post a Time event.
        EventBus.post(TriggerChangeEvent(this, TriggerChangeType.Time))
    }

    override fun applyConfig(channel: Channel) {
        // Adds nothing beyond the interface default.
        super.applyConfig(channel)
    }

    /**
     * Accepts every value and posts a Coupling event after each assignment.
     */
    private class CouplingObservable(
        value: ScopeTriggerCoupling,
        private val trigger: ScopeTriggerImpl
    ) : ObservableProperty<ScopeTriggerCoupling>(value) {
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: ScopeTriggerCoupling,
            newValue: ScopeTriggerCoupling
        ): Boolean = true

        override fun afterChange(
            property: KProperty<*>,
            oldValue: ScopeTriggerCoupling,
            newValue: ScopeTriggerCoupling
        ) {
            EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Coupling))
        }
    }

    private class TypeObservable(
        value: ScopeTriggerType,
        private val trigger: ScopeTriggerImpl
    ) : ObservableProperty<ScopeTriggerType>(value) {
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: ScopeTriggerType,
            newValue: ScopeTriggerType
        ): Boolean = true

        override fun afterChange(
            property: KProperty<*>,
            oldValue: ScopeTriggerType,
            newValue: ScopeTriggerType
        ) {
            // By now trigger.type already holds newValue. Assigning source runs SourceObservable,
            // so a Source event is posted before notifyChange (source 9 with type set off Edge
            // becomes 0).
            if (trigger.type != ScopeTriggerType.Edge && trigger.source > 7) {
                trigger.source = 0
            }

            // Type changes are reported through TriggerChangeNotifier rather than a direct
            // EventBus post.
            TriggerChangeNotifier.notifyChange(trigger)
        }
    }

    private class SourceObservable(
        value: Int,
        private val trigger: ScopeTriggerImpl
    ) : ObservableProperty<Int>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: Int, newValue: Int): Boolean = true

        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            // Logs the new source with the label "mode source".
            trigger.source log "mode source"

            // A source above 7, such as 8, sets coupling to DC first, so a Coupling event precedes
            // the Source event.
            if (trigger.source > 7) trigger.coupling = ScopeTriggerCoupling.DC

            EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Source))
        }
    }

    private class MultiSourceObservable(
        value: Pair<Int, Int>,
        private val trigger: ScopeTriggerImpl
    ) : ObservableProperty<Pair<Int, Int>>(value) {
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: Pair<Int, Int>,
            newValue: Pair<Int, Int>
        ): Boolean = true

        override fun afterChange(
            property: KProperty<*>,
            oldValue: Pair<Int, Int>,
            newValue: Pair<Int, Int>
        ) {
            // Pair changes report the same Source type as single-source changes.
            EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Source))
        }
    }

    private class ModifierObservable(
        value: ScopeTriggerModifier,
        private val trigger: ScopeTriggerImpl
    ) : ObservableProperty<ScopeTriggerModifier>(value) {
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: ScopeTriggerModifier,
            newValue: ScopeTriggerModifier
        ): Boolean = true

        override fun afterChange(
            property: KProperty<*>,
            oldValue: ScopeTriggerModifier,
            newValue: ScopeTriggerModifier
        ) {
            // Each assignment posts a Modifier event.
            EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Modifier))
        }
    }

    private class SingleObservable(
        value: Boolean,
        private val trigger: ScopeTriggerImpl
    ) : ObservableProperty<Boolean>(value) {
        override fun beforeChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean): Boolean = true

        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            EventBus.post(TriggerChangeEvent(trigger, TriggerChangeType.Single))
        }
    }
}
