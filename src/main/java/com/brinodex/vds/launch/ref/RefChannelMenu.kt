package com.brinodex.vds.launch.ref

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.ref.vm.RefChannelVM
import com.brinodex.vds.launch.save.vm.SaveViewModel
import com.carscope.scope.R
import ext.showToast

/** The Ref page: pick which of Ref1..Ref4 is shown, and store the selected channel into it. */
class RefChannelMenu(context: Context, owner: ViewModelStoreOwner) : MenuPage() {
    private val refVM = ViewModelProvider(owner).get(RefChannelVM::class.java)
    private val view = LayoutInflater.from(context).inflate(R.layout.channel_menu_ref, null)
    private val slotGroup: RadioGroup = view.findViewById(R.id.ref_slot_rg)
    private val slotIds = listOf(R.id.ref_slot_1, R.id.ref_slot_2, R.id.ref_slot_3, R.id.ref_slot_4)

    init {
        slotGroup.setOnCheckedChangeListener { _, checkedId ->
            val index = slotIds.indexOf(checkedId)
            if (index >= 0 && (index != refVM.slot.get() || !refVM.refSelected.get())) refVM.selectSlot(index)
        }
        view.findViewById<View>(R.id.ref_store_btn).setOnClickListener {
            val save = ViewModelProvider(owner).get(SaveViewModel::class.java)
            save.saveChannelData(context, RuntimeConfig.selectedChannel, refVM.slot.get()) { code, slot ->
                val result = context.getString(if (code == 0) R.string.save_done else R.string.save_failed)
                view.post { showToast(context, context.getString(R.string.save_result, slot, result)) }
            }
        }
    }

    override fun refresh(force: Boolean) {
        if (force && refVM.refSelected.get()) slotGroup.check(slotIds[refVM.slot.get()])
    }

    override fun getView(): View = view
}
