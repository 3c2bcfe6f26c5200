package com.brinodex.vds.launch.trigger

import android.content.Context
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.base.ChannelType
import com.brinodex.instr.scope.decode.CANSType
import com.brinodex.instr.scope.decode.CANWhen
import com.brinodex.vds.launch.trigger.vm.BusTriggerValue
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerViewModel
import com.brinodex.vds.widget.TriggerCanAdapter
import com.carscope.scope.R
import com.zhy.view.flowlayout.TagFlowLayout
import ui.TextTagAdapter

/**
 * Binds the CAN trigger controls inside the given view to busVM: source channel, signal line and
 * trigger condition. Each change also republishes busTriggerValue for this bus, as the LIN panel does.
 */
class CanTriggerPanel(
    context: Context,
    private val view: View,
    viewModelStoreOwner: ViewModelStoreOwner,
    private val busVM: TriggerViewModel
) {
    private val channelTagLayout: TagFlowLayout = view.findViewById(R.id.bus_can_channel_tf)
    private val signalTagLayout: TagFlowLayout = view.findViewById(R.id.bus_can_stype_tf)
    private val conditionList: RecyclerView = view.findViewById(R.id.bus_can_condition_rv)
    private val conditionAdapter = TriggerCanAdapter(context)
    private val triggerLevelVM = ViewModelProvider(viewModelStoreOwner).get(TriggerLevelVM::class.java)

    init {
        channelTagLayout.adapter = TextTagAdapter(
            context = context,
            data = ChannelType.values().toList().subList(0, 4),
            layoutId = R.layout.trigger_bus_source_textview
        )
        channelTagLayout.setOnSelectListener { set ->
            set.firstOrNull()?.let { busVM.canSource.set(it) }
            publish()
        }
        signalTagLayout.adapter = TextTagAdapter(
            context = context,
            data = CANSType.values().toList(),
            layoutId = R.layout.tirgger_bus_textview
        )
        signalTagLayout.setOnSelectListener { set ->
            set.firstOrNull()?.let { busVM.canSType.set(CANSType.values()[it]) }
            publish()
        }
        // Condition names are in CANWhen order, so a row's position is the CANWhen ordinal.
        conditionList.layoutManager = GridLayoutManager(context, 3)
        conditionList.adapter = conditionAdapter
        conditionAdapter.setItems(context.resources.getStringArray(R.array.trigger_can_condition_type).toList())
        conditionAdapter.setOnItemClickListener { _, position ->
            if (position in CANWhen.values().indices) {
                busVM.canWhen.set(CANWhen.values()[position])
                conditionAdapter.setSelectedIndex(position)
                publish()
            }
        }
    }

    private fun publish() {
        when (busVM.busNumber) {
            1 -> triggerLevelVM.busTriggerValue.set(
                BusTriggerValue.Primary(busVM.busType.get()!!, triggerLevelVM.s1CanSType)
            )
            2 -> triggerLevelVM.busTriggerValue.set(
                BusTriggerValue.Secondary(busVM.busType.get()!!, triggerLevelVM.s2CanSType)
            )
        }
    }

    /** Copies the view model's CAN settings into the widgets. */
    fun refresh() {
        channelTagLayout.adapter.setSelectedList(busVM.canSource.get())
        signalTagLayout.adapter.setSelectedList(busVM.canSType.get()?.ordinal ?: 0)
        conditionAdapter.setSelectedIndex(busVM.canWhen.get()?.ordinal ?: 0)
    }
}
