/*
 * Builds the measure menu page and connects its widgets to MainMenuMeasureVM. Everything is set up
 * in the constructor: theme channel colours, the channel selector, a grid of measurement types, a
 * horizontal list of chosen measurements, a clear button and cursor/phase controls. Tapping a grid
 * cell either adds a measurement for the selected channel or, for delay and phase, records the
 * first channel and posts an event on MainActivityViewModel. Tapping a chosen item removes it.
 * Changes to the chosen list come back through LiveData into the list adapter. Each time the page
 * becomes visible, the channel selector and the cursor controls are refreshed from the view model.
 */
package com.brinodex.vds.launch.measure

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.instr.InstrContextLog
import com.brinodex.measure.MeasureItem
import com.brinodex.measure.MeasureSelection
import com.brinodex.util.lookup
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.widget.ChannelSelectView
import com.brinodex.vds.widget.MeasureSelectAdapter
import com.brinodex.vds.widget.MeasureTypeAdapter
import com.brinodex.widget.AbstractChannelSelectView
import com.brinodex.widget.OnItemClickListener
import event.TextInputEvent

/**
 * The host sees this page only through getView and onVisibleChanged. All wiring happens once, in
 * init.
 */
@SuppressLint("NotifyDataSetChanged")
class MainMenuMeasureView(
        private val context: Context,
        private val viewModelStoreOwner: ViewModelStoreOwner,
        rootView: View
) : MenuPage(){

    /**
     * Created before init so the layout can be inflated into it. getView returns it, not the
     * inflated child.
     */
    private val rootFrame = FrameLayout(context)
    private val viewModel =
            ViewModelProvider(viewModelStoreOwner).get<MainMenuMeasureVM>(MainMenuMeasureVM::class.java)
    /**
     * Lazy; it is first touched only when a delay or phase cell is tapped.
     */
    private val mainViewModel by lazy {
        ViewModelProvider(viewModelStoreOwner).get<MainActivityViewModel>(MainActivityViewModel::class.java)
    }

    /**
     * These are filled by resolveAttribute in init. Colours are read from them through resourceId.
     */
    private val ch1ColorValue = TypedValue()
    private val ch2ColorValue = TypedValue()
    private val ch3ColorValue = TypedValue()
    private val ch4ColorValue = TypedValue()

    /**
     * Lazy on purpose: as an eager property it would run before the init block and read these
     * TypedValues before resolveAttribute fills them. It is first read at the MeasureSelectAdapter
     * construction, after they are resolved.
     */
    private val channelColors by lazy {
        mapOf(
                ChannelType.CH1 to ch1ColorValue.resourceId,
                ChannelType.CH2 to ch2ColorValue.resourceId,
                ChannelType.CH3 to ch3ColorValue.resourceId,
                ChannelType.CH4 to ch4ColorValue.resourceId,
                ChannelType.Math to R.color.math_color,
                ChannelType.Ref1 to R.color.ref_color,
                ChannelType.Ref2 to R.color.ref_color,
                ChannelType.Ref3 to R.color.ref_color,
                ChannelType.Ref4 to R.color.ref_color
        )
    }

    private val channelSelectView: ChannelSelectView
    private val measureTypeRv: RecyclerView
    private val measureTypes: List<MeasureTypeItem>
    private val measureTypeAdapter: MeasureTypeAdapter
    private val measureSelectRv: RecyclerView
    private val measureSelectAdapter: MeasureSelectAdapter
    private val clearAllBtn: Button
    private val cursorAndPhaseScale: CursorAndPhaseScaleControls


    init {
        context.theme.resolveAttribute(R.attr.channel1_color, ch1ColorValue, true)
        context.theme.resolveAttribute(R.attr.channel2_color, ch2ColorValue, true)
        context.theme.resolveAttribute(R.attr.channel3_color, ch3ColorValue, true)
        context.theme.resolveAttribute(R.attr.channel4_color, ch4ColorValue, true)
        val inflater = LayoutInflater.from(context)
        // Inflated into rootFrame, which getView hands out.
        val view = inflater.inflate(R.layout.main_menu_measure, rootFrame)

        channelSelectView = view.findViewById(R.id.measure_channel_rg)
        channelSelectView.setOnCheckedChangeListener(object :
                AbstractChannelSelectView.OnChannelCheckedChangeListener {
            override fun onChannelCheckedChanged(type: ChannelType) {
                viewModel.selectChannel(type.ordinal)
            }
        }
        )
        measureTypeRv = view.findViewById(R.id.measure_type_rv)
        // mapOf keeps insertion order, so grid position n is the nth entry of measureDisplayMap.
        // The click handler turns a position back into its key through this list.
        measureTypes = MeasureTypes.measureDisplayMap.values.toList()
        measureTypeAdapter = MeasureTypeAdapter(context, measureTypes)
        measureTypeRv.adapter = measureTypeAdapter
        // With 12 columns, the map's 23 entries fill one full row and an 11-cell second row.
        measureTypeRv.layoutManager = GridLayoutManager(context, 12)

        measureSelectRv = view.findViewById(R.id.measure_type_select_recyclerView)
        measureSelectAdapter = MeasureSelectAdapter(context, channelColors, MeasureTypes.measureDisplayMap)
        measureSelectRv.adapter = measureSelectAdapter
        measureSelectRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        clearAllBtn = view.findViewById(R.id.clear_all)
        cursorAndPhaseScale = CursorAndPhaseScaleControls(view, viewModelStoreOwner)

        measureTypeAdapter.setOnItemClickListener(object :
                OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                // Taps are ignored while measuring is disabled or while no channels are displayed.
                if (!viewModel.isMeasureEnabled
                    || viewModel.displayChannelTypes.isEmpty()
                ) {
                    return
                }
                // Example: position 4 gives the delay item, whose key is DelayKey. Any key not
                // matched below does nothing.
                when (val key = MeasureTypes.measureDisplayMap.lookup(measureTypes[position])) {
                    is MeasureTypeKey.HorizontalOrVerticalKey -> {
                        val measureSelection = MeasureSelection(
                                channelSelectView.selectedType.ordinal,
                                key.measureType
                        )
                        InstrContextLog.Trg.logd("refreshList")
                        viewModel.addMeasure(measureSelection)
                    }
                    is MeasureTypeKey.DelayKey -> {
                        // Only channel ordinals below 5 start a delay or phase selection. This
                        // matches the 0 to 4 indices used by the phase dialog's radio map.
                        if (channelSelectView.selectedType.ordinal < 5) {
                            viewModel.delayChannelState.selectFirstChannel(channelSelectView.selectedType.ordinal)
                            mainViewModel.viewEvents.onNext(TextInputEvent.MeasurePanelEvent(true))
                        }
                    }

                    is MeasureTypeKey.PhaseKey -> {
                        if (channelSelectView.selectedType.ordinal < 5) {
                            // The phase dialog later reads this first channel back from
                            // phaseChannelState.
                            viewModel.phaseChannelState.selectFirstChannel( channelSelectView.selectedType.ordinal)
                            mainViewModel.viewEvents.onNext(TextInputEvent.MeasureResultEvent(true))
                        }
                    }

                    else -> {}
                }
            }

        })

        measureSelectAdapter.setOnItemClickListener(object :
                OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                // position indexes measureSelectList. This assumes the adapter shows that list in
                // the same order.
                val measureType = viewModel.measureSelectList[position]
                viewModel.removeMeasure(measureType, false)
            }
        })
        clearAllBtn.setOnClickListener { onClearAllClick(this,it) }


        // Observed for the activity's lifetime, so the adapter refreshes even while this page is
        // inactive, and the observer goes when the activity is destroyed.
        viewModel.measureSelectListLiveData
                .observe(context as LifecycleOwner) { onMeasureSelectsChanged(this,it) }
    }

    /**
     * The displayed types are set before the selection, so the selected channel is checked among
     * the buttons currently shown.
     */
    private fun refreshChannels (){
        viewModel.displayChannelTypes.also { channelTypes ->
            channelSelectView.setDisplayChannelTypes(channelTypes)
            channelSelectView.setChannelRgSelect(viewModel.selectedChannel)
        }
    }

    override fun getView(): View {
        return rootFrame
    }

    /**
     * Only becoming visible triggers a refresh; hiding the page does nothing.
     */
    override fun onVisibleChanged(visible: Boolean) {
        if (visible) {
            refreshChannels()
            cursorAndPhaseScale.refresh()
        }
    }

    /**
     * Clears the selections and then calls notifyMeasureSelectsChanged explicitly. The page is
     * passed as a parameter, the same way as in onMeasureSelectsChanged.
     */
    private fun onClearAllClick(mainMenuMeasureView: MainMenuMeasureView, it: View) {
        val measureTypeVM = mainMenuMeasureView.viewModel
        measureTypeVM.clearMeasureSelects()
        measureTypeVM.notifyMeasureSelectsChanged()
    }

    /**
     * Replaces the adapter's data with each list emitted by measureSelectListLiveData.
     */
    private fun onMeasureSelectsChanged(mainMenuMeasureView: MainMenuMeasureView, it: List<MeasureItem>) {
        mainMenuMeasureView.measureSelectAdapter.updateData(it)


    }


}
