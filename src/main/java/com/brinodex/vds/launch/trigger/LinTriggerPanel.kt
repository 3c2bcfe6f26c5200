/*
 * Drives the LIN block inside the bus trigger page: channel, idle level and baud rate, all stored
 * in the shared TriggerViewModel. Every change republishes TriggerLevelVM.busTriggerValue for slot
 * 1 or 2, built from that slot's bus type and CAN sub-type, so observers get a fresh value even
 * when only LIN state moved. A custom rate is typed on the numeric keypad, requested by posting a
 * text input event to MainActivityViewModel, and clamped to linBaudRange before it is stored.
 * BusTriggerPanel calls refresh each time LIN becomes the visible sub-panel, to copy stored state
 * back into the widgets.
 */
package com.brinodex.vds.launch.trigger

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.instr.scope.decode.LINSType
import com.brinodex.instr.scope.trigger.BaudType
import com.brinodex.util.LookupUtil
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.trigger.vm.BusTriggerValue
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerViewModel
import com.brinodex.vds.widget.MyRadioGroup
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import com.zhy.view.flowlayout.TagFlowLayout
import callback.TextValueCallback
import event.TextInputEvent
import event.TextInputRequest
import format.ValueFormatter
import ui.TextTagAdapter

class LinTriggerPanel(
    context: Context,
    private val view: View,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val busVM: TriggerViewModel
) {

    /**
     * Resolved lazily, so MainActivityViewModel is fetched on the first keypad request rather than
     * when the panel is built.
     */
    private val mainVMLazy = lazy { ViewModelProvider(viewModelStoreOwner).get(MainActivityViewModel::class.java) }
    private val mainVM by mainVMLazy

    private val channelTagLayout: TagFlowLayout = view.findViewById(R.id.bus_lin_channel_tf)
    private val idleLevelTagLayout: TagFlowLayout = view.findViewById(R.id.bus_lin_idle_level_tf)
    private val baudRadioGroup: MyRadioGroup = view.findViewById(R.id.bus_lin_baud_rg)
    private val userDefineText: TextView = view.findViewById(R.id.bus_lin_user_define_tv)

    /**
     * Tag i of the idle-level row is stored as LINSType.values()[i], so this array's order decides
     * which level each label selects.
     */
    private val idleLevelNames = context.resources.getStringArray(R.array.bus_lin_idle_level)
    /**
     * Radio ids in the order of the stored baud index: 0 for 2400, 1 for 9600, 2 for 19200 and 3
     * for the user rate. The listener writes these indices and refresh reads them back through
     * this list, so the two must keep the same order.
     */
    private val baudIds = listOf(
        R.id.bus_lin_baud_2400,
        R.id.bus_lin_baud_9600,
        R.id.bus_lin_baud_19200,
        R.id.bus_lin_baud_user
    )

    private val triggerLevelVM = ViewModelProvider(viewModelStoreOwner).get(TriggerLevelVM::class.java)

    init {
        channelTagLayout.adapter = TextTagAdapter(
            context = context,
            data = ChannelType.values().toList().subList(0, 4),
            layoutId = R.layout.trigger_bus_source_textview
        )
        channelTagLayout.setOnSelectListener { set ->
            set.firstOrNull()?.let { busVM.channel.set(it) }
            // Slot 1 publishes Primary(s1BusType(), s1CanSType) and slot 2 publishes
            // Secondary(s2BusType(), s2CanSType). Any other index publishes nothing.
            when (busVM.busNumber) {
                1 -> {
                    triggerLevelVM.busTriggerValue.set(
                        BusTriggerValue.Primary(
                            triggerLevelVM.s1BusType(),
                            triggerLevelVM.s1CanSType
                        )
                    )
                }
                2 -> {
                    triggerLevelVM.busTriggerValue.set(
                        BusTriggerValue.Secondary(
                            triggerLevelVM.s2BusType(),
                            triggerLevelVM.s2CanSType
                        )
                    )
                }
            }
        }

        idleLevelTagLayout.adapter = TextTagAdapter(
            context = context,
            data = idleLevelNames.toList(),
            layoutId = R.layout.tirgger_bus_textview
        )
        idleLevelTagLayout.setOnSelectListener { set ->
            set.firstOrNull()?.let { busVM.linsType.set(LINSType.values()[it]) }
            when (busVM.busNumber) {
                1 -> {
                    triggerLevelVM.busTriggerValue.set(
                        BusTriggerValue.Primary(
                            triggerLevelVM.s1BusType(),
                            triggerLevelVM.s1CanSType
                        )
                    )
                }
                2 -> {
                    triggerLevelVM.busTriggerValue.set(
                        BusTriggerValue.Secondary(
                            triggerLevelVM.s2BusType(),
                            triggerLevelVM.s2CanSType
                        )
                    )
                }
            }
        }

        // The trigger value is republished first, and then the checked button decides the stored
        // baud index and type. Ids not listed in the when, such as -1 after a clear, change no
        // baud fields.
        baudRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (busVM.busNumber) {
                1 -> {
                    triggerLevelVM.busTriggerValue.set(
                        BusTriggerValue.Primary(
                            triggerLevelVM.s1BusType(),
                            triggerLevelVM.s1CanSType
                        )
                    )
                }
                2 -> {
                    triggerLevelVM.busTriggerValue.set(
                        BusTriggerValue.Secondary(
                            triggerLevelVM.s2BusType(),
                            triggerLevelVM.s2CanSType
                        )
                    )
                }
            }
            when (checkedId) {
                R.id.bus_lin_baud_2400 -> {
                    // Preset rates store only their index with BaudType.Common and hide the
                    // user-rate label. The rate for an index is resolved by busVM, not here.
                    busVM.setBaudValue(busVM.linBaud, 0)
                    busVM.setBaudType(busVM.linBaud, BaudType.Common)
                    userDefineText.visibility = View.GONE
                }
                R.id.bus_lin_baud_9600 -> {
                    busVM.setBaudValue(busVM.linBaud, 1)
                    busVM.setBaudType(busVM.linBaud, BaudType.Common)
                    userDefineText.visibility = View.GONE
                }
                R.id.bus_lin_baud_19200 -> {
                    busVM.setBaudValue(busVM.linBaud, 2)
                    busVM.setBaudType(busVM.linBaud, BaudType.Common)
                    userDefineText.visibility = View.GONE
                }
                R.id.bus_lin_baud_user -> {
                    // Choosing the user button only switches to Custom with index 3 and shows the
                    // current linBaudRate. The rate itself changes only through the keypad.
                    busVM.setBaudType(busVM.linBaud, BaudType.Custom)
                    busVM.setBaudValue(busVM.linBaud, 3)
                    userDefineText.visibility = View.VISIBLE
                    val p = ValueFormatter.format(
                        busVM.linBaudRate
                    )
                    // ValueFormatter.format returns a pair whose second element indexes
                    // ValueFormatter.units(), so the label is the number text followed by its unit
                    // suffix.
                    userDefineText.text = p.first + ValueFormatter.units()[p.second]
                }
            }
        }
        // Opens the numeric keypad, seeded with the current LIN rate, or 0 when linBaud is unset.
        userDefineText.setOnClickListener {
            // The request seeds the keypad with the stored rate and limits input to 7 digits.
            mainVM.viewEvents.onNext(
                TextInputEvent.ShowTextInputEvent(
                    TextInputRequest(
                        CustomKeyboardModel.Number,
                        (busVM.linBaud.get()?.rate ?: 0L).toString(),
                        7,
                        callback = object : TextValueCallback {
                            // Text that is not an integer keeps the current rate. The value is
                            // clamped to the LIN custom range, and the clamped value is both shown
                            // and stored, so the label and the linBaud rate stay the same.
                            override fun onValue(value: String) {
                                val rate =
                                    LookupUtil.coerceInRange(busVM.linBaudRange, value.toLongOrNull() ?: return)
                                val p =
                                    ValueFormatter.format(
                                        rate
                                    )
                                userDefineText.text = p.first + ValueFormatter.units()[p.second]
                                // The clamped rate goes into linBaud, but the slot's trigger value
                                // is not republished from here.
                                busVM.setBaudRate(busVM.linBaud, rate)
                            }
                        }
                    ),
                    true
                )
            )
        }
    }

    fun refresh() {
        // channel holds a tag index, so it is passed to the adapter unchanged.
        channelTagLayout.adapter.setSelectedList(busVM.channel.get())
        idleLevelTagLayout.adapter.setSelectedList(
            busVM.linsType.get()?.ordinal ?: 0
        )
        val baud = busVM.linBaud.get()
        // A null linBaud checks the 2400 button, index 0. Checking a different button fires the
        // listener above, which republishes and rewrites the baud fields.
        baudRadioGroup.check(baudIds[baud?.index ?: 0])
        val p = ValueFormatter.format(busVM.linBaudRate)
        // The user-rate label is refreshed even while hidden, so it is already current when Custom
        // is chosen.
        userDefineText.text = p.first + ValueFormatter.units()[p.second]
    }
}
