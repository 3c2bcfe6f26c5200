/*
 * Shows the state of two decode slots, S1 and S2, in a menu view: a label, the trigger level, the
 * CAN trigger type and the baud rate, each kept in sync with observable fields on two
 * TriggerViewModel instances and one TriggerLevelVM. Construction resolves four theme colours,
 * registers observers and sets click listeners. Label changes are written at once, while info
 * changes are posted to the level TextView's queue and read the current values when they run.
 * Clicking a slot's info area publishes a BusTriggerValue to triggerLevelVM. The S1 and S2 paths
 * mirror each other and share only colorMap and unitSuffixes.
 */
package com.brinodex.vds.launch.channel

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import binding.observe
import binding.observeBoolean
import binding.observeInt
import com.carscope.scope.R
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.LINSType
import com.brinodex.vds.launch.trigger.vm.BusTriggerValue
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerViewModel
import format.ValueFormatter

class DecodeMenuView(
    private val context: Context,
    private val view: View,
    private val busS1VM: TriggerViewModel,
    private val busS2VM: TriggerViewModel,
    private val triggerLevelVM: TriggerLevelVM,
) {
    private val s1Label = view.findViewById<TextView>(R.id.decode_menu_s1)
    private val s1InfoLayout = view.findViewById<LinearLayout>(R.id.decode_menu_s1_info)
    private val s1LevelInfo = view.findViewById<TextView>(R.id.decode_menu_s1_level_info)
    private val s1CanTypeInfo = view.findViewById<TextView>(R.id.decode_menu_s1_can_type_info)
    private val s1BaudInfo = view.findViewById<TextView>(R.id.decode_menu_s1_baud_info)

    private val s2Label = view.findViewById<TextView>(R.id.decode_menu_s2)
    private val s2InfoLayout = view.findViewById<LinearLayout>(R.id.decode_menu_s2_info)
    private val s2LevelInfo = view.findViewById<TextView>(R.id.decode_menu_s2_level_info)
    private val s2CanTypeInfo = view.findViewById<TextView>(R.id.decode_menu_s2_can_type_info)
    private val s2BaudInfo = view.findViewById<TextView>(R.id.decode_menu_s2_baud_info)

    /**
     * Indexed by the power that ValueFormatter.format returns, so that power must be 0, 1 or 2; a
     * pair ("19.2", 1) gives "19.2k", and power 0 adds no suffix.
     */
    private val unitSuffixes = listOf("", "k", "M")

    /**
     * Empty holders that the theme lookups in init fill in; colorMap reads their data fields.
     */
    private val channel1Color = TypedValue()
    private val channel2Color = TypedValue()
    private val channel3Color = TypedValue()
    private val channel4Color = TypedValue()

    /**
     * Lazy because property initializers run in declaration order before init, so an eager map
     * would capture the TypedValues before resolveAttribute filled them. Keys 0 to 3 are channel
     * indices; any other channel or canSource gives null, and the text colours are then left as
     * they were.
     */
    private val colorMap by lazy {
        mapOf(
            0 to channel1Color.data,
            1 to channel2Color.data,
            2 to channel3Color.data,
            3 to channel4Color.data,
        )
    }

    /**
     * Every observable whose change refreshes S1 info; triggerLevelVM.s1Level() is called here
     * once, so the observer attaches to the object it returns at construction.
     */
    private val s1Sources = listOf(
        busS1VM.linsType,
        busS1VM.linBaud,
        busS1VM.canSType,
        busS1VM.canBaud,
        triggerLevelVM.s1Level(),
    )

    private val s2Sources = listOf(
        busS2VM.linsType,
        busS2VM.linBaud,
        busS2VM.canSType,
        busS2VM.canBaud,
        triggerLevelVM.s2Level(),
    )

    init {
        context.theme.resolveAttribute(R.attr.channel1_color, channel1Color, true)
        context.theme.resolveAttribute(R.attr.channel2_color, channel2Color, true)
        context.theme.resolveAttribute(R.attr.channel3_color, channel3Color, true)
        context.theme.resolveAttribute(R.attr.channel4_color, channel4Color, true)

        // Sets the label from the current state before any observer is registered.
        updateS1Label()

        // S1 info
        observe(busS1VM.busType) {
            updateS1Label()
            postUpdateS1Info()
        }
        // Applies the current switch state before observing it; when enabled, this also posts the
        // first info refresh.
        setS1Visible(busS1VM.switchEnabled.get())
        observeBoolean(busS1VM.switchEnabled) {
            setS1Visible(it)
            updateS1Label()
        }
        s1Sources.forEach {
            observe(it) {
                postUpdateS1Info()
            }
        }
        observeInt(busS1VM.channel) {
            postUpdateS1Info()
        }
        observeInt(busS1VM.canSource) {
            postUpdateS1Info()
        }

        // S2
        updateS2Label()

        // S2 info
        observe(busS2VM.busType) {
            updateS2Label()
            postUpdateS2Info()
        }
        setS2Visible(busS2VM.switchEnabled.get())
        observeBoolean(busS2VM.switchEnabled) {
            setS2Visible(it)
            updateS2Label()
        }
        s2Sources.forEach {
            observe(it) {
                postUpdateS2Info()
            }
        }
        observeInt(busS2VM.channel) {
            postUpdateS2Info()
        }
        observeInt(busS2VM.canSource) {
            postUpdateS2Info()
        }

        // A click on either info area selects that slot's bus as the trigger source.
        s1InfoLayout.setOnClickListener {
            onS1Click(it)
        }
        s2InfoLayout.setOnClickListener {
            onS2Click(it)
        }
    }

    /**
     * Builds a Primary value from triggerLevelVM's own S1 bus type and CAN trigger type, not from
     * busS1VM.
     */
    private fun onS1Click(view: View) {
        triggerLevelVM.busTriggerValue.set(
            BusTriggerValue.Primary(
                triggerLevelVM.s1BusType(),
                triggerLevelVM.s1CanSType,
            )
        )
    }

    /**
     * Same as onS1Click, but builds a Secondary value from the S2 getters.
     */
    private fun onS2Click(view: View) {
        triggerLevelVM.busTriggerValue.set(
            BusTriggerValue.Secondary(
                triggerLevelVM.s2BusType(),
                triggerLevelVM.s2CanSType,
            )
        )
    }

    /**
     * INVISIBLE keeps the layout's space, so the surrounding views do not shift. While hidden, no
     * refresh is posted; the info is redrawn when the slot is shown again.
     */
    private fun setS1Visible(visible: Boolean) {
        if(visible) {
            s1InfoLayout.visibility = View.VISIBLE
            postUpdateS1Info()
        } else {
            s1InfoLayout.visibility = View.INVISIBLE
        }
    }

    private fun setS2Visible(visible: Boolean) {
        if (visible) {
            s2InfoLayout.visibility = View.VISIBLE
            postUpdateS2Info()
        } else {
            s2InfoLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Posting runs the refresh on the UI thread after pending layout work, whatever thread the
     * observer fired on.
     */
    private fun postUpdateS1Info() {
        s1LevelInfo.post {
            updateS1Info()
        }
    }

    /**
     * Level text is always updated. For LIN the colour follows channel and the level style follows
     * linsType; for CAN the colour follows canSource. Bus types other than LIN and CAN change
     * nothing else.
     */
    private fun updateS1Info() {
        s1LevelInfo.text = triggerLevelVM.s1Level().get()
        when (busS1VM.busType.get()) {
            BusType.LIN -> {
                // 电平
                colorMap[busS1VM.channel.get()]?.let {
                    s1LevelInfo.setTextColor(it)
                    s1CanTypeInfo.setTextColor(it)
                    s1BaudInfo.setTextColor(it)
                }
                when (busS1VM.linsType.get()) {
                    LINSType.High -> {
                        // Assigning flags replaces all paint flags, so High keeps only
                        // anti-aliasing.
                        s1LevelInfo.paint.flags = Paint.ANTI_ALIAS_FLAG
                    }
                    LINSType.Low -> {
                        // Low keeps only the underline flag and drops anti-aliasing until High or
                        // CAN sets it back.
                        s1LevelInfo.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                    }
                    else -> {}
                }
                // can 触发类型
                s1CanTypeInfo.visibility = View.GONE
                // 波特率
                val (value, power) = ValueFormatter.format(busS1VM.linBaudRate)
                // LIN has no CAN trigger type, so only the level and the baud rate stay visible.
                s1BaudInfo.text = value + unitSuffixes[power]
            }
            BusType.CAN -> {
                // 电平
                colorMap[busS1VM.canSource.get()]?.let {
                    s1LevelInfo.setTextColor(it)
                    s1CanTypeInfo.setTextColor(it)
                    s1BaudInfo.setTextColor(it)
                }
                // CAN always clears any underline that a LIN Low state left behind.
                s1LevelInfo.paint.flags = Paint.ANTI_ALIAS_FLAG
                // can 触发类型
                s1CanTypeInfo.visibility = View.VISIBLE
                // Shows an empty text when no CAN trigger type is set.
                s1CanTypeInfo.text = busS1VM.canSType.get()?.name ?: ""
                // 波特率
                val (value, power) = ValueFormatter.format(busS1VM.canBaudRate)
                s1BaudInfo.text = value + unitSuffixes[power]
            }
            else -> {}
        }
    }

    /**
     * The bus name goes on a second line only while the slot is enabled; a null bus type gives
     * "S1" followed by an empty line.
     */
    private fun updateS1Label() {
        if (busS1VM.switchEnabled.get()) {
            val busName = busS1VM.busType.get()?.name ?: ""
            s1Label.text = "S1\n$busName"
        } else {
            s1Label.text = "S1"
        }
    }

    private fun postUpdateS2Info() {
        s2LevelInfo.post {
            updateS2Info()
        }
    }

    /**
     * Mirrors updateS1Info for S2, using the S2 level, busS2VM's fields and the S2 text views.
     */
    private fun updateS2Info() {
        s2LevelInfo.text = triggerLevelVM.s2Level().get()
        when (busS2VM.busType.get()) {
            BusType.LIN -> {
                // 电平
                colorMap[busS2VM.channel.get()]?.let {
                    s2LevelInfo.setTextColor(it)
                    s2CanTypeInfo.setTextColor(it)
                    s2BaudInfo.setTextColor(it)
                }
                when (busS2VM.linsType.get()) {
                    LINSType.High -> {
                        s2LevelInfo.paint.flags = Paint.ANTI_ALIAS_FLAG
                    }
                    LINSType.Low -> {
                        s2LevelInfo.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                    }
                    else -> {}
                }
                // can 触发类型
                s2CanTypeInfo.visibility = View.GONE
                // 波特率
                val (value, power) = ValueFormatter.format(busS2VM.linBaudRate)
                s2BaudInfo.text = value + unitSuffixes[power]
            }
            BusType.CAN -> {
                // 电平
                colorMap[busS2VM.canSource.get()]?.let {
                    s2LevelInfo.setTextColor(it)
                    s2CanTypeInfo.setTextColor(it)
                    s2BaudInfo.setTextColor(it)
                }
                s2LevelInfo.paint.flags = Paint.ANTI_ALIAS_FLAG
                // can 触发类型
                s2CanTypeInfo.visibility = View.VISIBLE
                s2CanTypeInfo.text = busS2VM.canSType.get()?.name ?: ""
                // 波特率
                val (value, power) = ValueFormatter.format(busS2VM.canBaudRate)
                s2BaudInfo.text = value + unitSuffixes[power]
            }
            else -> {}
        }
    }

    /**
     * Mirrors updateS1Label, with the prefix "S2".
     */
    private fun updateS2Label() {
        if (busS2VM.switchEnabled.get()) {
            val busName = busS2VM.busType.get()?.name ?: ""
            s2Label.text = "S2\n$busName"
        } else {
            s2Label.text = "S2"
        }
    }
}
