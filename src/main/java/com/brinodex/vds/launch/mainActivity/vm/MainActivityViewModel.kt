package com.brinodex.vds.launch.mainActivity.vm

import android.os.Looper
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import binding.observeField
import calc.ScaleMath
import com.brinodex.base.ChannelType
import com.brinodex.base.GraphMode
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.SubscriptionHandle
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.model.RuntimeConfig.RuntimeConfigType
import com.brinodex.vds.launch.scope.DeviceScope
import event.ChangeListener
import event.TextInputEvent
import format.ValueFormatter
import function.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import timeformat.TimeFormatter

/**
 * The main screen's state: graph mode, selected and open channels (kept in step with
 * RuntimeConfig), the scale labels of the four channels and the time axis (kept in step with the
 * scope), and the subject through which the screens ask MainActivity for panels.
 */
class MainActivityViewModel : ViewModel() {
    private val scope = DeviceScope.scope

    val graphMode = MutableLiveData(RuntimeConfig.graphMode)
    val viewEvents: Subject<TextInputEvent> = PublishSubject.create<TextInputEvent>().toSerialized()
    val selectedChannel = ObservableField(RuntimeConfig.selectedChannel)
    val channelList = ObservableField(RuntimeConfig.openChannels)

    /** Labels of the nine vertical grid lines of each channel, top first. */
    val channel1ScopePlateList = ObservableField(channelPlate(0))
    val channel2ScopePlateList = ObservableField(channelPlate(1))
    val channel3ScopePlateList = ObservableField(channelPlate(2))
    val channel4ScopePlateList = ObservableField(channelPlate(3))

    /** Labels of the eleven horizontal grid lines, left first. */
    val timeScopePlateList = ObservableField(timePlate())

    private val channelPlates = listOf(
        channel1ScopePlateList, channel2ScopePlateList, channel3ScopePlateList, channel4ScopePlateList
    )

    private val graphModeObserver = Observer<GraphMode> {
        if (it != null && it != RuntimeConfig.graphMode) RuntimeConfig.graphMode = it
    }

    private val configListener = ChangeListener<RuntimeConfigType> {
        when (it) {
            RuntimeConfigType.GraphMode -> RuntimeConfig.graphMode.let { mode ->
                if (mode != graphMode.value) {
                    if (Looper.myLooper() == Looper.getMainLooper()) graphMode.value = mode else graphMode.postValue(mode)
                }
            }
            RuntimeConfigType.SelectedChannel -> selectedChannel.set(RuntimeConfig.selectedChannel)
            RuntimeConfigType.OpenChannelList -> channelList.set(RuntimeConfig.openChannels)
            else -> {}
        }
    }

    private val handles: List<SubscriptionHandle> = listOf(
        scope.onChannelChange(Consumer { event ->
            val index = scope.getChannels().list.indexOf(event.channel)
            if (index in channelPlates.indices) channelPlates[index].set(channelPlate(index))
        }),
        scope.onAcquisitionChange(Consumer { timeScopePlateList.set(timePlate()) })
    )

    init {
        graphMode.observeForever(graphModeObserver)
        RuntimeConfig.addSubscriber(configListener)
        selectedChannel.observeField { RuntimeConfig.selectedChannel = it }
    }

    /** Zoom is restricted with a real device: it needs a time base finer than the main one. */
    fun isZoomRestricted(): Boolean = RuntimeConfig.workMode == RuntimeConfig.WorkMode.Real

    fun canZoom(): Boolean = scope.settings.timeBaseIndex() > 0

    /** Stops the running device task (self-adjust, auto-set) before the app restarts. */
    fun abortTask() = DeviceScope.stopCurrentFlow()

    private fun channelPlate(index: Int): List<String> {
        val channel = scope.getChannels()[index]
        val option = scope.options
        val perGrid = ScaleMath.voltPerGrid(channel, channel.scaleIndex())
        val (low, top) = option.levelRange()
        val grids = (top - low) / option.countPerGrid()
        val unit = channel.unit().name
        return (0..grids.toInt()).map {
            val counts = top - it * option.countPerGrid()
            ValueFormatter.formatVolt((counts - channel.offset()) / option.countPerGrid() * perGrid) + unit
        }
    }

    private fun timePlate(): List<String> {
        val option = scope.options
        // while zoomed, the plate follows the zoom time base
        val perGrid = if (scope.acquisition.scaleMode == ScaleMode.Navigation) scope.acquisition.timeAxis.getTimePerGrid()
            else option.timeBases()[scope.settings.timeBaseIndex()].valuePS()
        val grids = option.horizontalGrids()
        val offset = scope.acquisition.timeOffset()
        return (0..grids).map { formatTime((it - grids / 2) * perGrid + offset) }
    }

    override fun onCleared() {
        graphMode.removeObserver(graphModeObserver)
        RuntimeConfig.removeSubscriber(configListener)
        handles.forEach { it.unsubscribe() }
    }

    companion object {
        /** 2_500_000 ps gives "2.50us"; times of 1000 s and more stay in seconds. */
        fun formatTime(ps: Long): String = TimeFormatter.format(ps).let { it.value + it.unit }
    }
}
