/*
 * Builds the bus trigger menu page, where a tag row picks the bus type for the slot held in busVM
 * and either a LIN or a CAN sub-panel below it edits that type's settings. The sub-panels are
 * built on child layouts of the same inflated view and share busVM and TriggerLevelVM with this
 * page, so edits made anywhere land in one state. Picking a type stores it, swaps which sub-panel
 * is visible and republishes the slot's bus trigger value. Showing the page copies the stored type
 * and slot number back into the widgets.
 */
package com.brinodex.vds.launch.trigger

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.carscope.scope.R
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.trigger.vm.BusTriggerValue
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerViewModel
import com.zhy.view.flowlayout.TagFlowLayout
import ui.TextTagAdapter

class BusTriggerPanel(
    private val context: Context,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val busVM: TriggerViewModel
) : MenuPage() {
    /**
     * Inflated with no parent, so the layout is not attached to anything until whoever calls
     * getView places it.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.trigger_bus_right_view, null)

    private val linLayout: LinearLayout = view.findViewById(R.id.bus_right_lin_layout)
    private val canLayout: LinearLayout = view.findViewById(R.id.bus_right_can_layout)
    /**
     * The sub-panels look up widgets inside linLayout and canLayout, so they must be declared
     * after view and those two fields, because Kotlin initializes properties in declaration order.
     */
    private val linPanel: LinTriggerPanel = LinTriggerPanel(context, linLayout, viewModelStoreOwner, busVM)
    private val canPanel: CanTriggerPanel = CanTriggerPanel(context, canLayout, viewModelStoreOwner, busVM)

    private val sourceText: TextView = view.findViewById(R.id.bus_source_tv)
    private val typeTagLayout: TagFlowLayout = view.findViewById(R.id.bus_type_tf)

    private val triggerLevelVM = ViewModelProvider(viewModelStoreOwner).get(TriggerLevelVM::class.java)

    init {
        typeTagLayout.adapter = TextTagAdapter(
            context = context,
            data = BusType.values().toList(),
            layoutId = R.layout.trigger_bus_source_textview
        )
        typeTagLayout.setOnSelectListener { set ->
            set.firstOrNull()?.let {
                // The tag index is used as a BusType ordinal, which holds because the adapter
                // above lists BusType.values() in that order.
                busVM.busType.set(BusType.values()[it])
                refreshVisibility()
                // Only slots 1 and 2 publish a value, and any other busNumber publishes nothing.
                // The !! relies on busType having been set two lines earlier.
                when (busVM.busNumber) {
                    1 -> {
                        triggerLevelVM.busTriggerValue.set(
                            BusTriggerValue.Primary(
                                busVM.busType.get()!!,
                                triggerLevelVM.s1CanSType
                            )
                        )
                    }
                    2 ->{
                        triggerLevelVM.busTriggerValue.set(
                            BusTriggerValue.Secondary(
                                busVM.busType.get()!!,
                                triggerLevelVM.s2CanSType
                            )
                        )
                    }
                }
            }
        }
    }

    private fun refreshVisibility() {
        when (busVM.busType.get()) {
            BusType.CAN -> {
                linLayout.visibility = View.GONE
                canLayout.visibility = View.VISIBLE
                canPanel.refresh()
            }
            BusType.LIN -> {
                linLayout.visibility = View.VISIBLE
                canLayout.visibility = View.GONE
                linPanel.refresh()
            }
            else -> {
            }
        }
    }

    /**
     * Resyncs every time the page is shown. The source label is "S" plus the bus number, for
     * example "S2".
     */
    override fun onVisibleChanged(visible: Boolean) {
        if (visible) {
            refreshVisibility()
            // With no stored type, the first tag (ordinal 0) is selected.
            typeTagLayout.adapter.setSelectedList(busVM.busType.get()?.ordinal?:0)
            sourceText.text = "S${busVM.busNumber}"
        }
    }

    override fun getView(): View = view
}
