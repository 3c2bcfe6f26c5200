/*
 * Builds and drives an oscilloscope channel settings menu: invert, AC/DC coupling, voltage or
 * current probe type, probe ratio and bandwidth limit, all read from and written to
 * ChannelViewModel. The init block inflates the layout, wires user listeners that write to the
 * view model, and then sets up the probe adapters for the current unit. It calls refresh(true) so
 * the widgets match the stored state, and finally registers observers that push later view-model
 * changes back into the widgets. Two probe lists share state: picking a probe image sets the
 * matching ratio text, while picking a text clears the image selection.
 */
package com.brinodex.vds.launch.channel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.carscope.scope.R
import com.brinodex.instr.scope.Coupling
import com.brinodex.instr.scope.ProbeLable
import com.brinodex.util.UnitType
import androidx.lifecycle.LifecycleOwner
import com.brinodex.vds.launch.channel.vm.ChannelViewModel
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.zhy.view.flowlayout.TagFlowLayout
import ui.ImageTagAdapter
import ui.TextTagAdapter
import binding.observe
import binding.observeInt

/**
 * Must be built with a LifecycleOwner (MainActivity) as context, because the record-mode observer
 * casts it to one.
 */
class ChannelMenu(
    private val context: Context,
    private val channelVM: ChannelViewModel,
    private val recordVM: RecordViewModel
) : MenuPage() {
    /**
     * Keyed by the coupling enum ordinal that refresh looks up; an ordinal missing from the map
     * leaves the radio group as it is.
     */
    private val couplingIds = mapOf(
        0 to R.id.channel_menu_coupling_dc,
        1 to R.id.channel_menu_coupling_ac
    )
    /**
     * Keyed by the unit enum ordinal, read the same way in refresh.
     */
    private val probeTypeIds = mapOf(
        0 to R.id.channel_menu_probetype_volt,
        1 to R.id.channel_menu_probetype_curr
    )
    /**
     * Entry i pairs with voltSubLabels[i], so both must keep the same length and order.
     */
    private val voltIcons = arrayOf(
        R.drawable.probe_bg1,
        R.drawable.probe_bg2,
        R.drawable.probe_bg3,
        R.drawable.probe_bg4
    )
    /**
     * Entry i pairs with currentSubLabels[i]; init replaces this with an empty array for bosch and
     * carscope builds.
     */
    private var currentIcons = arrayOf(
        R.drawable.probe_bg5,
        R.drawable.probe_bg6,
        R.drawable.probe_bg7,
        R.drawable.probe_bg7,
        R.drawable.probe_bg7,
        R.drawable.probe_bg7,
        R.drawable.probe_bg7,
        R.drawable.probe_bg7
    )
    /**
     * Ratio applied when voltage probe image i is picked.
     */
    private val voltSubLabels = listOf(
        ProbeLable.X1,
        ProbeLable.X10k,
        ProbeLable.X5k,
        ProbeLable.X10
    )
    /**
     * Ratio applied when current probe image i is picked, eight entries to match the eight icons.
     */
    private val currentSubLabels = listOf(
        ProbeLable.X10, ProbeLable.X100,
        ProbeLable.X100,
        ProbeLable.X1k, ProbeLable.X1,
        ProbeLable.X10, ProbeLable.X100, ProbeLable.X10
    )
    /**
     * Voltage ratio text list in enum declaration order; probeVoltIndex indexes into it.
     */
    private val voltLabels = ProbeLable.values().toList()

    /**
     * Current ratio text list that probeCurrIndex indexes into; bosch and carscope builds append
     * X10k.
     */
    private var currentLabels = listOf(
        ProbeLable.X1,
        ProbeLable.X10,
        ProbeLable.X100,
        ProbeLable.X1k
    )

    private val rootFrame = FrameLayout(context)
    val couplingLayout: ConstraintLayout
    val invertLayout: ConstraintLayout
    val invertSwitch: SwitchCompat
    val couplingGroup: RadioGroup
    val probeTypeGroup: RadioGroup
    private val probeImageList: TagFlowLayout
    private val probeList: TagFlowLayout
    private val bandwidthList: TagFlowLayout

    private fun bindObservers() {
        // The cast only holds because the context is the owning activity; while recording, the
        // coupling and invert rows are hidden.
        recordVM.recording.observe(context as LifecycleOwner){
            if(it){
                couplingLayout.visibility = View.GONE
                invertLayout.visibility = View.GONE
            }else{
                couplingLayout.visibility = View.VISIBLE
                invertLayout.visibility = View.VISIBLE
            }
        }
        channelVM.unit.observe {
            if (it == UnitType.V) {
                // Checking the radio fires the probe type listener, which rebuilds the adapters
                // and refreshes.
                probeTypeGroup.check(R.id.channel_menu_probetype_volt)
            } else {
                probeTypeGroup.check(R.id.channel_menu_probetype_curr)
            }
        }
        channelVM.probeVoltIndex.observe {
            if (channelVM.unit.get() == UnitType.V) {
                // Acts only when volts are shown, since the text list then holds voltLabels; an
                // explicit text choice drops any image choice.
                probeList.adapter.setSelectedList(it)
                channelVM.voltProbeConfig.set(voltLabels[it].config)
                probeImageList.adapter.setSelectedList(-1)
            }
        }
        channelVM.probeCurrIndex.observe {
            if (channelVM.unit.get() == UnitType.A) {
                probeList.adapter.setSelectedList(it)
                channelVM.currentProbeConfig.set(currentLabels[it].config)
                probeImageList.adapter.setSelectedList(-1)
            }
        }
        channelVM.voltProbeImageIndex.observeInt {
            // A negative index marks "no image picked" and is ignored.
            if (it < 0) return@observeInt
            if (channelVM.unit.get() == UnitType.V) {
                probeImageList.adapter.setSelectedList(it)
                // Maps the picked image to its ratio, then to that ratio's position in the text
                // list.
                probeList.adapter.setSelectedList(voltLabels.indexOf(voltSubLabels[it]))
            }
        }
        if (RuntimeConfig.appName == RuntimeConfig.TYPE.bosch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.carscope.name) {
        } else {
            // bosch and carscope builds have no current images, so no observer is registered for
            // them. Example: image 4 gives currentSubLabels[4] = X1, which is currentLabels index
            // 0.
            channelVM.currentProbeImageIndex.observeInt {
                if (it < 0) return@observeInt
                if (channelVM.unit.get() == UnitType.A) {
                    probeImageList.adapter.setSelectedList(it)
                    probeList.adapter.setSelectedList(currentLabels.indexOf(currentSubLabels[it]))
                }
            }
        }
    }

    /**
     * Builds the current probe captions, each shown as the sense voltage per amp.
     */
    private fun getProbeLabel(lable: ProbeLable) = when (lable) {
        ProbeLable.X1 -> "1V/1A"
        ProbeLable.X10 -> "100mV/1A"
        ProbeLable.X100 -> "10mV/1A"
        ProbeLable.X1k -> "1mV/1A"
        ProbeLable.X10k -> "0.1mV/1A"
        else -> ""
    }

    override fun refresh(force: Boolean) {
        // Only a forced refresh touches the widgets.
        if (!force) {
        } else {
            // Setting isChecked here does not write back, because the switch reports to the view
            // model only through its click listener.
            invertSwitch.isChecked = channelVM.inverted.get()

            couplingIds[channelVM.coupling.get()?.ordinal]?.also {
                couplingGroup.check(it)
            }

            probeTypeIds[channelVM.unit.get()?.ordinal]?.also {
                probeTypeGroup.check(it)
            }

            var probeIndex = -1
            if (channelVM.unit.get() == UnitType.V) {
                // A negative stored image index clears the image selection; otherwise that image
                // is highlighted.
                if (channelVM.voltProbeImageIndex.get() < 0) {
                    probeImageList.adapter.setSelectedList()
                } else {
                    probeImageList.adapter.setSelectedList(channelVM.voltProbeImageIndex.get())
                }
                // The text index is found by matching ratios, not by stored index, and is -1 when
                // no label matches. The config must be non-null here.
                probeIndex = voltLabels.indexOfFirst { it.config.ratio() == channelVM.voltProbeConfig.get()!!.ratio() }
            } else {
                if (channelVM.currentProbeImageIndex.get() < 0) {
                    probeImageList.adapter.setSelectedList()
                } else {
                    probeImageList.adapter.setSelectedList(channelVM.currentProbeImageIndex.get())
                }
                probeIndex = currentLabels.indexOfFirst { it.config.ratio() == channelVM.currentProbeConfig.get()!!.ratio() }
            }
            probeList.adapter.setSelectedList(probeIndex)
            // Bandwidth 0 selects the full-bandwidth tag; any other value selects the 20M tag.
            if(channelVM.bandwidth.get() == 0){
                bandwidthList.adapter.setSelectedList(0)
            }else{
                bandwidthList.adapter.setSelectedList(1)
            }
        }
    }

    override fun getView(): View {
        System.out.println("probeindex getview")
        // Notifies the view model on each showing; the same frame is returned every time.
        channelVM.onMenuShown()
        return rootFrame
    }

    /**
     * Rebuilds both probe adapters and their listeners for the current unit, so it must run
     * whenever the unit changes.
     */
    private fun updateProbeAdapters() {
        if (channelVM.unit.get() == UnitType.A) {
            probeImageList.adapter = ImageTagAdapter(context, currentIcons)
            if (RuntimeConfig.appName == RuntimeConfig.TYPE.bosch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.carscope.name) {
            } else {
                probeImageList.setOnSelectListener {
                    // An empty selection, as when a tag is deselected, is ignored.
                    val first = it.firstOrNull() ?: return@setOnSelectListener
                    channelVM.currentProbeConfig.set(currentSubLabels[first].config)
                    // The image pick sets the ratio and highlights the matching text without
                    // changing probeCurrIndex.
                    probeList.adapter.setSelectedList(currentLabels.indexOf(currentSubLabels[first]))
                    channelVM.currentProbeImageIndex.set(first)
                }
            }

            probeList.adapter = TextTagAdapter(context, currentLabels.map {
                getProbeLabel(it)
            }, R.layout.channel_probe_textview)
            probeList.setOnSelectListener {
                val first = it.firstOrNull() ?: return@setOnSelectListener
                channelVM.currentProbeConfig.set(currentLabels[first].config)
                channelVM.probeCurrIndex.set(first)
                // A text pick clears the image pick and stores -1 as its "no image" marker.
                probeImageList.adapter.setSelectedList()
                channelVM.currentProbeImageIndex.set(-1)
            }
        } else {
            probeImageList.adapter = ImageTagAdapter(context, voltIcons)
            probeImageList.setOnSelectListener {
                val first = it.firstOrNull() ?: return@setOnSelectListener
                channelVM.voltProbeConfig.set(voltSubLabels[first].config)
                // Same pairing as for current: the image's sub-label sets the ratio and highlights
                // its text entry.
                probeList.adapter.setSelectedList(voltLabels.indexOf(voltSubLabels[first]))
                channelVM.voltProbeImageIndex.set(first)
            }

            probeList.adapter = TextTagAdapter(context, voltLabels.map { it.str }, R.layout.channel_probe_textview)
            probeList.setOnSelectListener {
                val first = it.firstOrNull() ?: return@setOnSelectListener
                channelVM.voltProbeConfig.set(voltLabels[first].config)
                channelVM.probeVoltIndex.set(first)
                probeImageList.adapter.setSelectedList()
                channelVM.voltProbeImageIndex.set(-1)
            }
        }
    }

    /**
     * The order matters: the build check swaps arrays before any adapter uses them, the views are
     * found before listeners are wired, the adapters exist before refresh reads them, and the
     * observers come last.
     */
    init {
        // bosch and carscope builds show no current probe images and add the X10k current probe
        if (RuntimeConfig.appName == RuntimeConfig.TYPE.bosch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.carscope.name) {
            // An empty icon array leaves the current image list with nothing to show.
            currentIcons = arrayOf()
            currentLabels = listOf(
                ProbeLable.X1,
                ProbeLable.X10,
                ProbeLable.X100,
                ProbeLable.X1k,
                ProbeLable.X10k
            )
        }
        val view = LayoutInflater.from(context).inflate(R.layout.channel_menu_osc_channel, rootFrame)
        invertLayout = view.findViewById(R.id.cl_invert)
        couplingLayout = view.findViewById(R.id.cl_coupling)
        invertSwitch = view.findViewById(R.id.channel_menu_invert_onoff)
        // A click listener fires only on user taps, so programmatic updates in refresh do not echo
        // back.
        invertSwitch.setOnClickListener {
            channelVM.inverted.set(invertSwitch.isChecked)
        }

        couplingGroup = view.findViewById(R.id.channel_menu_couplingrg)
        couplingGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.channel_menu_coupling_ac -> {
                    channelVM.coupling.set(Coupling.AC)
                }
                R.id.channel_menu_coupling_dc -> {
                    channelVM.coupling.set(Coupling.DC)
                }
            }
        }

        // Checking the already checked id does not fire this listener again, so the refresh below
        // does not loop.
        probeTypeGroup = view.findViewById(R.id.channel_menu_probetyperg)
        probeTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.channel_menu_probetype_volt -> {
                    channelVM.unit.set(UnitType.V)
                }
                R.id.channel_menu_probetype_curr -> {
                    channelVM.unit.set(UnitType.A)
                }
            }
            // The unit has changed, so the lists are rebuilt and then filled from the stored
            // state.
            updateProbeAdapters()
            refresh(true)
        }

        probeImageList = view.findViewById<TagFlowLayout>(R.id.probe_image_list)
        probeList = view.findViewById<TagFlowLayout>(R.id.probe_list)


        bandwidthList = view.findViewById<TagFlowLayout>(R.id.bandwidth_list)
        val strings = listOf(
            view.resources.getString(R.string.channel_bandwidth_all),
            view.resources.getString(R.string.channel_bandwidth_20M)
        )
        bandwidthList.adapter =
            TextTagAdapter(context, strings, R.layout.channel_bandwidth_textview)
        // Tag 0 is "all" and maps to 0; tag 1 maps to the 20M limit value 20.
        bandwidthList.setOnSelectListener {
            val first = it.firstOrNull() ?: return@setOnSelectListener
            // 0: full bandwidth, 20: 20M limit
            if(first == 0){
                channelVM.bandwidth.set(0)
            }else{
                channelVM.bandwidth.set(20)
            }
        }

        updateProbeAdapters()
        // Any bandwidth change, from this menu or elsewhere, repaints the whole menu.
        channelVM.bandwidth.observeInt {
            refresh(true)
        }
        refresh(true)
        bindObservers()
    }
}
