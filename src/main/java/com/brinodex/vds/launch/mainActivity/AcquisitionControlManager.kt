package com.brinodex.vds.launch.mainActivity

import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import calc.ScaleMath
import com.brinodex.measure.result.MeasureTypeVertical
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.mainActivity.vm.BottomMenuScaleVM
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.userset.vm.UserSetListener
import com.carscope.scope.R
import ext.isMainChannel
import function.Consumer
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.ln

/**
 * The top bar's acquisition buttons. RUN holds the frames of the current source and resumes them
 * (the button reads Run while running, Stop while held); SINGLE sets the trigger's single, lets one
 * more frame through and then holds; AUTO sets each open channel's volts/div and the time base
 * from the last frame, as a task that locks touch and shows its progress in the graph prompt.
 */
class AcquisitionControlManager(
    activity: AppCompatActivity,
    private val userSetListener: UserSetListener,
    btnAuto: Button,
    private val btnStatus: Button,
    btnSingle: Button,
) {
    private val scope = DeviceScope.scope
    private val channelManageVM = ViewModelProvider(activity).get(ChannelManageVM::class.java)
    private val scaleVM = ViewModelProvider(activity).get(BottomMenuScaleVM::class.java)
    private val measureVM = ViewModelProvider(activity).get(MainMenuMeasureVM::class.java)

    @Volatile
    private var running = true

    init {
        btnStatus.setOnClickListener {
            if (running) {
                hold()
            } else {
                scope.getTrigger().single = false
                resume()
            }
        }
        btnSingle.setOnClickListener {
            scope.getTrigger().single = true
            resume()
        }
        btnAuto.setOnClickListener { thread(name = "AutoSet") { autoSet() } }
        // Frames are posted on the source's thread, so the hold takes effect before its next frame.
        val frames = scope.onWaveformChange(Consumer { if (running && scope.getTrigger().single) hold() })
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) frames.unsubscribe()
        })
    }

    private fun hold() {
        running = false
        scope.stop()
        showStatus()
    }

    private fun resume() {
        running = true
        scope.start()
        showStatus()
    }

    private fun showStatus() {
        btnStatus.post { btnStatus.setText(if (running) R.string.btn_status else R.string.btn_status_stop) }
    }

    /**
     * All channels are measured before any scale changes, so each value comes from the frame as it
     * was acquired. The time base is the one nearest to two periods of the selected channel.
     */
    private fun autoSet() {
        userSetListener.onTouchableChanged(false, MainActivity.TouchableType.AutoSet)
        userSetListener.onPromptChanged(true, R.string.auto_set_prompt)
        val options = scope.options
        val open = RuntimeConfig.openChannels.filter { it.isMainChannel() }
        val peakToPeak = open.map { measureVM.lastMeasure(it.ordinal)?.value(MeasureTypeVertical.VoltagePeakToPeak) }
        val period = measureVM.lastMeasure(RuntimeConfig.selectedChannel.ordinal)?.period
        val grids = (options.levelRange().second - options.levelRange().first) / options.countPerGrid()
        open.forEachIndexed { i, type ->
            val channel = scope.getChannels()[type.ordinal]
            peakToPeak[i]?.let { volts ->
                val index = options.voltScales().indices.firstOrNull { ScaleMath.voltPerGrid(channel, it) * grids >= volts }
                channelManageVM.channels[type.ordinal].scaleIndex.set(index ?: options.voltScales().lastIndex)
            }
            userSetListener.onProgress((i + 1) * 100 / (open.size + 1))
        }
        period?.let {
            val perGrid = 2 * it * 1e12 / options.horizontalGrids()
            val timeBases = options.timeBases()
            timeBases.indices.minByOrNull { index -> abs(ln(timeBases[index].valuePS() / perGrid)) }?.let(scaleVM::setScaleIndex)
        }
        userSetListener.onProgress(100)
        userSetListener.onPromptChanged(false, null)
        userSetListener.onTouchableChanged(true, MainActivity.TouchableType.Other)
    }
}
