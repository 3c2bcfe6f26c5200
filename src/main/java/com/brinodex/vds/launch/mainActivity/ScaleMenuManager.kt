/*
 * Builds two rows of minus and plus buttons that step the time base index and the selected
 * channel's volts/div index. While the scope is in Navigation mode, the time steps go to the zoom
 * time axis instead of the main time base. Acquisition changes, channel changes and RuntimeConfig
 * changes all lead to update, which rereads both indices and rewrites the two labels and the
 * memory and sample-rate text. Tapping that text chains two config panels through viewEvents:
 * choosing a depth opens the acquisition-mode panel.
 */
package com.brinodex.vds.launch.mainActivity

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import calc.ScaleMath
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.impl.instr.scope.ScopeChannel
import com.brinodex.instr.scope.AcquisitionType
import com.brinodex.instr.scope.AverageTimes
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.vds.launch.mainActivity.vm.BottomMenuScaleVM
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.userset.vm.UserSetListener
import com.brinodex.vds.widget.ScaleMenuWrapperView
import com.carscope.scope.R
import event.ChangeListener
import event.TextInputEvent
import ext.isMainChannel
import format.ValueFormatter
import function.Consumer
import request.ScopeConfigRequest

/**
 * The scale menu in its drawer: steps the time base (the zoom time base while zoomed) and the
 * volts/div of the selected channel. The scale plates follow through MainActivityViewModel;
 * tv_memory_and_sample_rate shows the memory depth and sample rate after every acquisition change,
 * and a tap on it opens the acquisition panel: memory depth, then the acquisition mode.
 */
class ScaleMenuManager(
    private val context: Context,
    owner: ViewModelStoreOwner,
    root: ViewGroup,
    wrapper: ScaleMenuWrapperView,
    private val userSetListener: UserSetListener,
) {
    private val scope = DeviceScope.scope
    private val scaleVM = ViewModelProvider(owner).get(BottomMenuScaleVM::class.java)
    private val timeText = TextView(context)
    private val voltText = TextView(context)
    private val infoView = root.findViewById<TextView>(R.id.tv_memory_and_sample_rate)
    private val viewEvents = ViewModelProvider(owner).get(MainActivityViewModel::class.java).viewEvents
    /**
     * A getter rather than a stored value, so each use reads the acquisition object the scope
     * holds at that moment.
     */
    private val acquisition get() = scope.acquisition as AcquisitionUpdater

    init {
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.resources.getColor(R.color.theme_bg, null))
            addView(row(R.string.scale_time, timeText, { step(-1, 0) }, { step(1, 0) }))
            addView(row(R.string.scale_volt, voltText, { step(0, -1) }, { step(0, 1) }))
        }
        wrapper.setContentView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // View.post runs update on the UI thread, whichever thread the scope or RuntimeConfig
        // notifies from.
        scope.onAcquisitionChange(Consumer { root.post { update() } })
        scope.onChannelChange(Consumer { root.post { update() } })
        RuntimeConfig.addSubscriber(ChangeListener { root.post { update() } })
        infoView?.setOnClickListener { showDepths() }
        update()
    }

    private fun row(label: Int, value: TextView, minus: () -> Unit, plus: () -> Unit) = LinearLayout(context).apply {
        addView(TextView(context).apply { setText(label) })
        addView(Button(context).apply { text = "-"; setOnClickListener { minus() } })
        addView(value)
        addView(Button(context).apply { text = "+"; setOnClickListener { plus() } })
    }

    /**
     * Non-main channels such as Math give null, which disables the volt steps and shows "-". A
     * main channel's ordinal indexes the scope's channel list.
     */
    private fun selectedChannel(): ScopeChannel? =
        RuntimeConfig.selectedChannel.takeIf { it.isMainChannel() }
            ?.let { scope.getChannels()[it.ordinal] as ScopeChannel }

    private fun zoomed() = acquisition.scaleMode == ScaleMode.Navigation

    /**
     * time and volt are step deltas, e.g. step(1, 0) moves only the time base one index up; a zero
     * delta leaves that axis untouched.
     */
    private fun step(time: Int, volt: Int) {
        val zoom = acquisition.timeAxis
        if (time != 0 && zoomed()) zoom.scaleIndex = zoom.scaleIndex + time
        else if (time != 0) scaleVM.setScaleIndex(scaleVM.getScaleIndex() + time)
        selectedChannel()?.let { if (volt != 0) it.scaleIndex = it.scaleIndex + volt }
    }

    private fun update() {
        val option = scope.options
        // This must pick the same time base that step changes, so while zoomed the label shows the
        // zoom time base.
        val timeIndex = if (zoomed()) acquisition.timeAxis.scaleIndex else scaleVM.getScaleIndex()
        timeText.text = MainActivityViewModel.formatTime(option.timeBases()[timeIndex].valuePS())
        voltText.text = selectedChannel()?.let { ValueFormatter.formatVolt(ScaleMath.voltPerGrid(it, it.scaleIndex)) + it.unit.name } ?: "-"
        // deepLenIndex indexes deepLens(); the shown depth is that entry's name with a leading L
        // removed, the same text the depth panel offers.
        val depth = option.deepLens()[acquisition.deepLenIndex()].name.removePrefix("L")
        infoView?.text = context.getString(R.string.memory_and_sample_rate, depth, acquisition.sampleRate)
    }

    private fun showDepths() {
        val depths = scope.options.deepLens().map { it.name.removePrefix("L") }
        // The panel opens at the current depth; picking one stores it and then opens the mode
        // panel.
        showPanel(R.string.acq_depth, depths, acquisition.deepLenIndex()) {
            acquisition.updateDeepLenIndex(it)
            showModes()
        }
    }

    /** Normal, or Average over one of the model's counts. */
    private fun showModes() {
        val counts = AverageTimes.values()
        val modes = listOf(context.getString(R.string.acq_normal)) + counts.map { context.getString(R.string.acq_average, it.value) }
        // Panel index 0 is Normal and index k is AverageTimes entry k-1, e.g. Average with the
        // third count (ordinal 2) preselects index 3.
        val now = if (acquisition.acquisitionType == AcquisitionType.Average) acquisition.averageTimes.ordinal + 1 else 0
        showPanel(R.string.acq_mode, modes, now) {
            // Index 0 keeps the stored average count and only switches the type to Normal.
            if (it > 0) acquisition.averageTimes = counts[it - 1]
            acquisition.acquisitionType = if (it > 0) AcquisitionType.Average else AcquisitionType.Normal
        }
    }

    private fun showPanel(title: Int, options: List<String>, selected: Int, chosen: (Int) -> Unit) =
        viewEvents.onNext(TextInputEvent.ConfigPanelEvent(ScopeConfigRequest(context.getString(title), options, selected, chosen), true))
}
