/*
 * Shows a compact summary of the active trigger: an icon, a numbered channel badge, and a text
 * line holding either the trigger level or a serial-bus condition. The host must call
 * bindTriggerVM and bindTriggerLevelVM before bindViewModels, because bindViewModels reads both
 * lateinit fields at once. bindViewModels renders the current trigger type and then subscribes to
 * type, source, level, slope, polarity and the listed bus fields. Each handler goes through a post
 * method that queues view writes, and every write to the child views happens inside such a posted
 * block. The bus path and the channel path overwrite each other's icon, badge visibility, text
 * color and text.
 */
package com.brinodex.vds.launch.top

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.carscope.scope.R
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.CANWhen
import com.brinodex.instr.scope.decode.LINWhen
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.brinodex.vds.launch.trigger.vm.TriggerViewModel
import com.brinodex.vds.launch.trigger.vm.UserTriggerType
import formats.formatBusValue
import binding.observe
import binding.observeInt

@SuppressLint("UseCompatLoadingForDrawables")
class TopTrgInfoView : ConstraintLayout {
    /**
     * Inflated during construction, so the three child lookups in the following initializers find
     * their views.
     */
    private val inflatedView = LayoutInflater.from(context).inflate(R.layout.trigger_top_info_view_base, this)
    private val iconView = inflatedView.findViewById<ImageView>(R.id.trigger_top_info_icon)
    private val sourceView = inflatedView.findViewById<TextView>(R.id.trigger_top_info_source)
    private val infoTextView = inflatedView.findViewById<TextView>(R.id.trigger_top_info_tv)

    private val edgeIconAttr = TypedValue()
    private val pulseIconAttr = TypedValue()
    private val levelIconAttr = TypedValue()
    private val busIconAttr = TypedValue()
    private val channel1ColorAttr = TypedValue()
    private val channel2ColorAttr = TypedValue()
    private val channel3ColorAttr = TypedValue()
    private val channel4ColorAttr = TypedValue()

    // Resolve the theme attributes before the maps below read their resource ids.
    init {
        context.theme.resolveAttribute(R.attr.bus_trigger, busIconAttr, true)
        context.theme.resolveAttribute(R.attr.trigger_s, edgeIconAttr, true)
        context.theme.resolveAttribute(R.attr.trigger_x, pulseIconAttr, true)
        context.theme.resolveAttribute(R.attr.trigger_d, levelIconAttr, true)
        context.theme.resolveAttribute(R.attr.channel1_color, channel1ColorAttr, true)
        context.theme.resolveAttribute(R.attr.channel2_color, channel2ColorAttr, true)
        context.theme.resolveAttribute(R.attr.channel3_color, channel3ColorAttr, true)
        context.theme.resolveAttribute(R.attr.channel4_color, channel4ColorAttr, true)
    }

    /**
     * Keyed by the edge slope value, not by channel. A slope with no entry yields null, which
     * clears the icon.
     */
    private val channelIcons = with(context.resources) {
        mapOf(
            0 to getDrawable(edgeIconAttr.resourceId),
            1 to getDrawable(pulseIconAttr.resourceId),
            2 to getDrawable(levelIconAttr.resourceId),
        )
    }

    /**
     * Indexed by the 0-based trigger source, the same index as channelColors; the badge text shows
     * that index plus 1.
     */
    private val channelBackgrounds = with(context.resources) {
        mapOf(
            0 to getDrawable(R.drawable.box_ch1_bg),
            1 to getDrawable(R.drawable.box_ch2_bg),
            2 to getDrawable(R.drawable.box_ch3_bg),
            3 to getDrawable(R.drawable.box_ch4_bg)
        )
    }

    private val channelColors = with(context.resources) {
        mapOf(
            0 to getColor(channel1ColorAttr.resourceId),
            1 to getColor(channel2ColorAttr.resourceId),
            2 to getColor(channel3ColorAttr.resourceId),
            3 to getColor(channel4ColorAttr.resourceId)
        )
    }

    /**
     * Keyed by the pulse polarity value. A value with no entry clears the icon.
     */
    private val pulsePolarityIcons = with(context.resources) {
        mapOf(
            0 to getDrawable(R.drawable.trg_pulse_polarity_p),
            1 to getDrawable(R.drawable.trg_pulse_polarity_n)
        )
    }

    /**
     * Only busNumber 1 and 2 have a color.
     */
    private val busColors = with(context.resources) {
        mapOf(
            1 to getColor(R.color.bus_s1_color),
            2 to getColor(R.color.bus_s2_color)
        )
    }

    /**
     * Both arrays are indexed by enum ordinal in postBusInfo, so their order must follow the
     * CANWhen and LINWhen declaration order.
     */
    private val canConditionNames = context.resources.getStringArray(R.array.trigger_can_condition_type)
    private val linConditionNames = context.resources.getStringArray(R.array.trigger_lin_condition_type)


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private lateinit var triggerVM: TriggerVM
    private lateinit var triggerLevelVM: TriggerLevelVM

    fun bindViewModels() {
        // Applies the current type once before subscribing. Here a type outside the four listed
        // leaves the view unchanged, while a later change to such a type shows the source label.
        when (triggerVM.triggerType.get()) {
            UserTriggerType.Edge -> postEdgeIcon()
            UserTriggerType.Pulse -> postPulseIcon()
            UserTriggerType.S1Bus -> postBusIcon(triggerVM.s1Bus)
            UserTriggerType.S2Bus -> postBusIcon(triggerVM.s2Bus)
            else -> Unit
        }
        triggerVM.triggerType.observe {
            when (it) {
                UserTriggerType.Edge -> postEdgeIcon()
                UserTriggerType.Pulse -> postPulseIcon()
                UserTriggerType.S1Bus -> postBusIcon(triggerVM.s1Bus)
                UserTriggerType.S2Bus -> postBusIcon(triggerVM.s2Bus)
                else -> postSourceLabel()
            }
        }

        // A new source only changes the badge and colors, and the level text is rewritten along
        // with them.
        triggerVM.source.observeInt { postSourceLabel() }
        // Only level-based types show the level, so a level change never replaces bus text. The
        // type is read when the posted block runs, not when the level changed.
        triggerLevelVM.levelText.observe { levelText ->
            infoTextView.post {
                when (triggerVM.triggerType.get()) {
                    UserTriggerType.Common, UserTriggerType.Edge, UserTriggerType.Pulse -> infoTextView.text =
                        levelText

                    else -> Unit
                }
            }
        }

        // Updates the icon on any slope change, whatever trigger type is active. The polarity
        // handler below does the same.
        triggerVM.edge.slope.observeInt { chIndex ->
            infoTextView.post {
                iconView.setImageDrawable(channelIcons[chIndex])
            }
        }
        triggerVM.pulseVM.polarity.observeInt { pIndex ->
            infoTextView.post {
                iconView.setImageDrawable(pulsePolarityIcons[pIndex])
            }
        }
        // A change to any listed S1 field rebuilds the S1 text, but only while S1Bus is the active
        // type, so edits to the inactive bus stay hidden.
        listOf(
            triggerVM.s1Bus.linWhen,
            triggerVM.s1Bus.canWhen,
            triggerVM.s1Bus.linFrameId,
            triggerVM.s1Bus.linData,
            triggerVM.s1Bus.canRemoteId,
            triggerVM.s1Bus.canDataId,
            triggerVM.s1Bus.canRAndDId,
            triggerVM.s1Bus.canIdAndData,
            triggerVM.s1Bus.canDataBytes,
            triggerVM.s1Bus.canData,
        ).forEach { f ->
            f.observe {
                if (triggerVM.triggerType.get() == UserTriggerType.S1Bus) {
                    postBusInfo(triggerVM.s1Bus)
                }
            }
        }
        // A switch between CAN and LIN changes the whole text format, so it also triggers a
        // rebuild.
        triggerVM.s1Bus.busType.observe {
            if (triggerVM.triggerType.get() == UserTriggerType.S1Bus) {
                postBusInfo(triggerVM.s1Bus)
            }
        }
        // Mirrors the S1 handlers for the second bus.
        listOf(
            triggerVM.s2Bus.linWhen,
            triggerVM.s2Bus.canWhen,
            triggerVM.s2Bus.linFrameId,
            triggerVM.s2Bus.linData,
            triggerVM.s2Bus.canRemoteId,
            triggerVM.s2Bus.canDataId,
            triggerVM.s2Bus.canRAndDId,
            triggerVM.s2Bus.canIdAndData,
            triggerVM.s2Bus.canDataBytes,
            triggerVM.s2Bus.canData,
        ).forEach { f ->
            f.observe {
                if (triggerVM.triggerType.get() == UserTriggerType.S2Bus) {
                    postBusInfo(triggerVM.s2Bus)
                }
            }
        }
        triggerVM.s2Bus.busType.observe {
            if (triggerVM.triggerType.get() == UserTriggerType.S2Bus) {
                postBusInfo(triggerVM.s2Bus)
            }
        }
    }

    fun bindTriggerLevelVM(triggerLevelVM: TriggerLevelVM) {
        this.triggerLevelVM = triggerLevelVM
    }

    fun bindTriggerVM(triggerVM: TriggerVM) {
        this.triggerVM = triggerVM
    }

    private fun postBusIcon(busVM: TriggerViewModel) {
        sourceView.post {
            applyBusIcon(busVM)
        }
    }

    /**
     * Hides the badge and tints the text with the bus color, leaving the source label path to undo
     * both.
     */
    private fun applyBusIcon(busVM: TriggerViewModel) {
        // 设置bus的icon。
        iconView.setImageDrawable(context.resources.getDrawable(busIconAttr.resourceId))
        sourceView.visibility = GONE
        // busNumber 1 or 2 picks a color; any other value leaves the previous text color in place.
        busColors[busVM.busNumber]?.let {
            infoTextView.setTextColor(it)
        }
        // Read again inside the posted block, because the type may have changed since the icon was
        // queued.
        val triggerType = triggerVM.triggerType.get()
        if (triggerType == UserTriggerType.S1Bus || triggerType == UserTriggerType.S2Bus) {
            postBusInfo(busVM)
        }
    }

    private fun postEdgeIcon() {
        iconView.post {
            applyEdgeIcon()
        }
        postSourceLabel()
    }

    private fun applyEdgeIcon() {
        iconView.setImageDrawable(channelIcons[triggerVM.edge.slope.get()])
    }

    private fun postPulseIcon() {
        iconView.post {
            applyPulseIcon()
        }
        postSourceLabel()
    }

    private fun applyPulseIcon() {
        iconView.setImageDrawable(pulsePolarityIcons[triggerVM.pulseVM.polarity.get()])
    }

    private fun postSourceLabel() {
        sourceView.post {
            applySourceLabel()
        }
    }


    /**
     * Restores the channel display after bus mode: badge shown, channel background, channel color
     * and level text. For example, source 2 gives badge "3", box_ch3_bg and the channel3 color. A
     * source outside 0..3 gives no background and keeps the previous colors.
     */
    private fun applySourceLabel() {
        sourceView.visibility = VISIBLE
        sourceView.background = channelBackgrounds[triggerVM.source.get()]
        sourceView.text = "${triggerVM.source.get() + 1}"
        //当前trigger所属于的Ch source的颜色
        channelColors[triggerVM.source.get()]?.let {
            sourceView.setTextColor(it)
            infoTextView.setTextColor(it)
        }
        infoTextView.text = triggerLevelVM.levelText.get()
    }

    /**
     * Condition names are looked up on the calling thread. The text is built later on the view's
     * queue, from the field values current at that time.
     */
    private fun postBusInfo(busVM: TriggerViewModel) {
        // For example, busNumber 1 gives the prefix "S1".
        val infoHead = "S${busVM.busNumber}"
        // A null condition falls back to index 0, so a null canWhen picks canConditionNames[0].
        val canCond = canConditionNames[busVM.canWhen.get()?.ordinal ?: 0]
        val linCond = linConditionNames[busVM.linWhen.get()?.ordinal ?: 0]
        infoTextView.post {
            applyBusInfo(busVM, infoHead, canCond, linCond)
        }
    }

    private fun applyBusInfo(busVM: TriggerViewModel, infoHead: String, canCond: String, linCond: String) {
        // Null field values become empty strings before formatBusValue. For example, S1 with CAN
        // and IDAndData gives "S1 CAN id/bytes/data" with no condition name. An unmatched bus type
        // or condition clears the text.
        infoTextView.text = when (busVM.busType.get()) {
            BusType.CAN -> when (busVM.canWhen.get()) {
                CANWhen.RemoteID -> "$infoHead CAN $canCond ID=${(busVM.canRemoteId.get() ?: "").formatBusValue()}"
                CANWhen.DataID -> "$infoHead CAN $canCond ID=${(busVM.canDataId.get() ?: "").formatBusValue()}"
                CANWhen.RAndDID -> "$infoHead CAN $canCond ID=${(busVM.canRAndDId.get() ?: "").formatBusValue()}"
                CANWhen.IDAndData -> "$infoHead CAN ${(busVM.canIdAndData.get() ?: "").formatBusValue()}/${busVM.canDataBytes.get()}/${
                    (busVM.canData.get() ?: "").formatBusValue()
                }"

                // These conditions carry no value, so only the prefix, bus name and condition name
                // are shown.
                CANWhen.AllErr, CANWhen.FStart, CANWhen.ACKErr, CANWhen.WrongF, CANWhen.OverLoad -> "$infoHead CAN $canCond"
                else -> ""
            }

            BusType.LIN -> when (busVM.linWhen.get()) {
                LINWhen.FrameID -> "$infoHead LIN $linCond ID=${(busVM.linFrameId.get() ?: "").formatBusValue()}"
                // Uses literal ID= and Data= labels in place of the condition name.
                LINWhen.IDAndData -> "$infoHead LIN ID=${(busVM.linIdAndData.get() ?: "").formatBusValue()} Data=${(busVM.linData.get() ?: "").formatBusValue()}"
                LINWhen.Sync -> "$infoHead LIN $linCond"
                else -> ""
            }

            else -> ""
        }
    }
}
