/*
 * Builds the drawer page from its layout, hands the S1/S2 decode summaries to DecodeMenuView, and
 * keeps the Math, S1 and S2 buttons' selected state matching the on/off flags of the math and
 * serial-bus view models. Each button is first set from the flag's current value and then follows
 * every later change. Changes are posted to the button, so a change raised on any thread reaches
 * the view on the UI thread.
 */
package com.brinodex.vds.launch.channel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import binding.observeBoolean
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.carscope.scope.R

/**
 * The right-hand drawer's page: the Math, S1 and S2 buttons (shown selected while on), the S1/S2
 * summaries of [DecodeMenuView] and the reference channel control.
 */
class ChannelInfoMenu(
    context: Context,
    owner: ViewModelStoreOwner,
    private val channelManageVM: ChannelManageVM
) : MenuPage() {
    /**
     * Inflated with no parent; getView hands this view to whatever hosts the page.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.channel_info_menu, null)
    /**
     * View models come from the owner's store, so the page shares these instances with anything
     * else using the same owner.
     */
    private val triggerVM = ViewModelProvider(owner).get(TriggerVM::class.java)
    private val mathVM = ViewModelProvider(owner).get(MathViewModel::class.java)
    private val mathButton: TextView = view.findViewById(R.id.channel_menu_math)
    private val s1Button: TextView = view.findViewById(R.id.decode_menu_s1)
    private val s2Button: TextView = view.findViewById(R.id.decode_menu_s2)

    init {
        // The DecodeMenuView is not kept in a field; it is given the page's view, both buses and
        // the trigger level view model.
        DecodeMenuView(
            context, view, triggerVM.s1Bus, triggerVM.s2Bus,
            ViewModelProvider(owner).get(TriggerLevelVM::class.java)
        )
        // This first read covers the state before the observers below exist, since they only
        // report later changes.
        mathButton.isSelected = mathVM.mathEnabled.get()
        s1Button.isSelected = triggerVM.s1Bus.switchEnabled.get()
        s2Button.isSelected = triggerVM.s2Bus.switchEnabled.get()
        mathVM.mathEnabled.observeBoolean { on -> mathButton.post { mathButton.isSelected = on } }
        triggerVM.s1Bus.switchEnabled.observeBoolean { on -> s1Button.post { s1Button.isSelected = on } }
        triggerVM.s2Bus.switchEnabled.observeBoolean { on -> s2Button.post { s2Button.isSelected = on } }
    }

    override fun getView(): View = view
}
