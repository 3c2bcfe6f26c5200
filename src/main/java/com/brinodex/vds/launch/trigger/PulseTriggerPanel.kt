/*
 * Builds the edge and pulse trigger menu page, with radio groups for trigger type, edge slope,
 * source channel, pulse condition and polarity, plus a pulse-width label that opens a time keypad.
 * Each selection writes a UserTriggerType or a small integer code into TriggerVM or its pulseVM.
 * The id maps turn those codes back into radio ids when the page is shown. A typed width comes
 * back through the keypad callback into pulseVM.timeValue, and an observer on that value rewrites
 * the label, so the text always follows the stored time.
 */
package com.brinodex.vds.launch.trigger

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.carscope.scope.R
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.trigger.vm.TimeWindowViewModel
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.brinodex.vds.launch.trigger.vm.UserTriggerType
import binding.observeLong
import callback.TextValueCallback
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import event.TextInputEvent
import event.TextInputRequest
import timeformat.TimeFormatter

@SuppressLint("SetTextI18n")
class PulseTriggerPanel(
    private val context: Context,
    private val owner: ViewModelStoreOwner
) : MenuPage() {
    private val providerLazy = lazy { ViewModelProvider(owner) }
    /**
     * Although lazy, the provider is created during construction because the triggerVM field below
     * reads it at once.
     */
    private val viewModelProvider by providerLazy
    private val triggerVM: TriggerVM = viewModelProvider.get(TriggerVM::class.java)
    /**
     * pulseVM is the instance owned by TriggerVM, so the condition, polarity and width set here
     * are TriggerVM's own state.
     */
    private val pulseVM: TimeWindowViewModel = triggerVM.pulseVM

    private val mainVMLazy = lazy { ViewModelProvider(owner).get(MainActivityViewModel::class.java) }
    /**
     * Resolved only when the width keypad is first requested.
     */
    private val mainVM by mainVMLazy

    /**
     * The inflate call below attaches the layout to this FrameLayout, so getView returns root
     * while findViewById searches its children.
     */
    private val root = FrameLayout(context)

    /**
     * Each map is the inverse of the matching listener's when. A stored value with no entry leaves
     * that group's check unchanged when the page is shown.
     */
    private val typeIds = mapOf(
        UserTriggerType.Edge to R.id.main_menu_trigger_type_edge,
        UserTriggerType.Pulse to R.id.main_menu_trigger_type_pulse
    )

    /** The edge slope: 0 rising, 1 falling, as TriggerVM.edge.slope stores it. */
    private val slopeIds = mapOf(
        0 to R.id.main_menu_trigger_slope_rising,
        1 to R.id.main_menu_trigger_slope_falling
    )

    /**
     * Source codes 0 to 3 select channels 1 to 4.
     */
    private val sourceIds = mapOf(
        0 to R.id.main_menu_trigger_pulse_source_ch1,
        1 to R.id.main_menu_trigger_pulse_source_ch2,
        2 to R.id.main_menu_trigger_pulse_source_ch3,
        3 to R.id.main_menu_trigger_pulse_source_ch4
    )

    /**
     * Condition codes: 0 less, 1 greater, 2 equal, 3 not equal.
     */
    private val conditionIds = mapOf(
        0 to R.id.main_menu_trigger_pulse_condition_less,
        1 to R.id.main_menu_trigger_pulse_condition_greater,
        2 to R.id.main_menu_trigger_pulse_condition_equal,
        3 to R.id.main_menu_trigger_pulse_condition_not_equal
    )

    /**
     * Polarity codes: 0 positive, 1 negative.
     */
    private val polarityIds = mapOf(
        0 to R.id.main_menu_trigger_pulse_polarity_positive,
        1 to R.id.main_menu_trigger_pulse_polarity_negative
    )

    private val view: View = LayoutInflater.from(context).inflate(R.layout.main_menu_trigger_pulse,root)
    private val typeGroup: RadioGroup = view.findViewById(R.id.main_menu_trigger_type)
    private val slopeGroup: RadioGroup = view.findViewById(R.id.main_menu_trigger_slope)
    private val sourceGroup: RadioGroup = view.findViewById(R.id.main_menu_trigger_pulse_source)
    private val conditionGroup: RadioGroup = view.findViewById(R.id.main_menu_trigger_pulse_condition)
    private val polarityGroup: RadioGroup = view.findViewById(R.id.main_menu_trigger_pulse_polarity)
    private val timeText: TextView = view.findViewById(R.id.main_menu_trigger_pulse_time_value)

    /**
     * Copies stored state into the groups each time the page is shown. A check that changes the
     * selection fires that group's listener, which writes the same value straight back.
     */
    override fun onVisibleChanged(visible: Boolean) {
        if (visible) {
            typeIds[triggerVM.triggerType.get()]?.let { typeGroup.check(it) }
            slopeIds[triggerVM.edge.slope.get()]?.let { slopeGroup.check(it) }
            sourceIds[triggerVM.source.get()]?.let { sourceGroup.check(it) }
            conditionIds[pulseVM.condition.get()]?.let { conditionGroup.check(it) }
            polarityIds[pulseVM.polarity.get()]?.let { polarityGroup.check(it) }
            // The label is rebuilt from the stored width, because the observer only reacts to
            // later changes.
            val time = TimeFormatter.format(pulseVM.timeValue.get())
            timeText.text = "${time.value}${time.unit}"
        }
    }

    init {
        // Ids outside the when, such as -1 after a clear, leave triggerVM untouched; the same
        // holds for every group below.
        typeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.main_menu_trigger_type_edge -> triggerVM.triggerType.set(UserTriggerType.Edge)
                R.id.main_menu_trigger_type_pulse -> triggerVM.triggerType.set(UserTriggerType.Pulse)
            }
        }

        slopeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.main_menu_trigger_slope_rising -> triggerVM.edge.slope.set(0)
                R.id.main_menu_trigger_slope_falling -> triggerVM.edge.slope.set(1)
            }
        }

        sourceGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.main_menu_trigger_pulse_source_ch1 -> triggerVM.source.set(0)
                R.id.main_menu_trigger_pulse_source_ch2 -> triggerVM.source.set(1)
                R.id.main_menu_trigger_pulse_source_ch3 -> triggerVM.source.set(2)
                R.id.main_menu_trigger_pulse_source_ch4 -> triggerVM.source.set(3)
            }
        }

        conditionGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.main_menu_trigger_pulse_condition_less -> pulseVM.condition.set(0)
                R.id.main_menu_trigger_pulse_condition_greater -> pulseVM.condition.set(1)
                R.id.main_menu_trigger_pulse_condition_equal -> pulseVM.condition.set(2)
                R.id.main_menu_trigger_pulse_condition_not_equal -> pulseVM.condition.set(3)
            }
        }

        polarityGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.main_menu_trigger_pulse_polarity_positive -> pulseVM.polarity.set(0)
                R.id.main_menu_trigger_pulse_polarity_negative -> pulseVM.polarity.set(1)
            }
        }

        // The typed time is bounded to pulseVM's start and end times; text that is no time is
        // ignored.
        timeText.setOnClickListener {
            // The keypad is titled with the pulse-width string and seeded with the formatted
            // current width, limited to 10 characters.
            val title = context.getText(R.string.main_menu_trigger_pulse_width).toString()
            val time = TimeFormatter.format(pulseVM.timeValue.get())
            mainVM.viewEvents.onNext(
                TextInputEvent.ShowTextInputEvent(
                    TextInputRequest(
                        keyboardModel = CustomKeyboardModel.Time,
                        currentValue = "${time.value}${time.unit}",
                        digitLimit = 10,
                        title = title,
                        callback = object : TextValueCallback {
                            override fun onValue(value: String) {
                                // If the parsed time is below startTime, startTime is stored, and
                                // above endTime, endTime is stored.
                                val ps = TimeFormatter.parse(value) ?: return
                                pulseVM.timeValue.set(ps.coerceIn(pulseVM.startTime, pulseVM.endTime))
                            }
                        }
                    ),
                    true
                )
            )
        }

        // Fires on every change to timeValue, including the clamped keypad result, so the label
        // shows the stored value rather than the raw typed text.
        pulseVM.timeValue.observeLong {
            val time = TimeFormatter.format(it)
            timeText.text = "${time.value}${time.unit}"
        }
    }

    override fun getView(): View = root
}
