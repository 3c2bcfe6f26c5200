/*
 * Implements the scope model by tying acquisition settings, channels, trigger, decoder and storage
 * to one event bus. Frames enter through the consumer from getAcquisitionEvents. When Average mode
 * applies, they are averaged in place. They are then posted as a DataEvent and handed to any
 * receivers queued by requestData. The model's own listeners react to acquisition and channel
 * changes by recomputing the sample rate, restarting the averages or moving trigger levels.
 * Control calls such as start, stop and saveState go to the ScopeController that the supplied
 * function returns at the moment of each call.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.InstrContextLog
import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.AcquisitionChangeEvent
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.instr.scope.AcquisitionSettings
import com.brinodex.instr.scope.AcquisitionState
import com.brinodex.instr.scope.AcquisitionType
import com.brinodex.instr.scope.Channel
import com.brinodex.instr.scope.ChannelChangeEvent
import com.brinodex.instr.scope.ChannelDataReceiver
import com.brinodex.instr.scope.ChannelChangeType
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.DataEvent
import com.brinodex.instr.scope.Horizontal
import com.brinodex.instr.scope.SampleData
import com.brinodex.instr.scope.SampleEvent
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.ScopeController
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.instr.scope.ScopeEvent as ScopeResponse
import com.brinodex.instr.scope.ScopeStorageApi
import com.brinodex.instr.scope.ScopeStorageChangeEvent
import com.brinodex.instr.scope.SerialReceiver
import com.brinodex.instr.scope.SerialReceiverEvent
import com.brinodex.instr.scope.SubscriptionHandle
import com.brinodex.instr.scope.decode.DecodeChangeType
import com.brinodex.instr.scope.trigger.TriggerChangeType
import com.brinodex.serialization.SerializationContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import api.EventBus
import api.ScopeModelInterface
import api.SerializerRegistry
import decode.DecodeChangeEvent
import decode.DecoderApi
import function.Consumer
import persist.SerializationHelper
import trigger.TriggerChangeEvent
import java.nio.ShortBuffer

class ScopeModel(
    override val options: ScopeOption,
    private val controller: () -> ScopeController,
) : ScopeModelInterface {
    private val storageHolder = ScopeStorage(this)
    /**
     * Entry point handed out by getAcquisitionEvents; a null frame is dropped and nothing is
     * posted.
     */
    private val acquisitionEvents = Consumer<Acquisition?> { data -> handleDataEvent(this, data) }
    /**
     * Entry point handed out by getSampleEvents; each non-null sample is reposted as a
     * SampleEvent.
     */
    private val storageEvents = Consumer<SampleData?> { sample -> handleSampleEvent(this, sample) }

    init {
        // These two listeners are registered once per model and hear every AcquisitionChangeEvent
        // and ChannelChangeEvent on the bus, including those posted by refresh.
        EventBus.register(AcquisitionChangeListener(Consumer { event -> handleAcquisitionChange(this, event) }))
        EventBus.register(ChannelChangeListener(Consumer { event -> handleChannelChange(this, event) }))
    }

    private val scopeData = SampleContextFactory(this)
    private val channelCount = options.channelCount()
    /**
     * There is one running average per channel index: displayBuffers smooth main waveforms and
     * averageBuffers smooth navigation waveforms. Both lists are sized by channelCount, so a frame
     * channel index outside 0 until channelCount throws in updateAverages.
     */
    private val displayBuffers = List(channelCount) { ShortWaveBuffer() }
    private val averageBuffers = List(channelCount) { ShortWaveBuffer() }
    private val acquisitionUpdater = AcquisitionUpdater(this)
    override val acquisition: AcquisitionSettings = acquisitionUpdater
    override val horizontal: Horizontal get() = acquisitionUpdater.horizontal
    /**
     * Channels, trigger and decoder are built on first access through their getters;
     * channelTrigger and refresh force the ones they use into existence.
     */
    private val channelsHolder = lazy {
        Channels(
            this,
            channelCount
        )
    }
    private val triggerHolder = lazy { ScopeTriggerImpl(this) }
    private val decoderHolder = lazy { ScopeDecoderImpl(this) }

    class AcquisitionChangeListener(private val callback: Consumer<AcquisitionChangeEvent>) {
        /**
         * POSTING asks the bus to call onEvent on the thread that posts the event, so the callback
         * runs synchronously inside post.
         */
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(f: AcquisitionChangeEvent) {
            callback.accept(f)
        }
    }

    class ChannelChangeListener(private val callback: Consumer<ChannelChangeEvent>) {
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(f: ChannelChangeEvent) {
            callback.accept(f)
        }
    }

    private fun handleAcquisitionChange(scope: ScopeModel, event: AcquisitionChangeEvent) {
        val type = event.type
        when (type) {
            // Scale and deep-length changes both recompute the sample rate before restarting the
            // running averages.
            AcquisitionChangeType.Scale -> {
                scope.updateSampleRate()
                scope.updateAverageSettings()
            }
            AcquisitionChangeType.DeepLen -> {
                scope.updateSampleRate()
                scope.updateAverageSettings()
            }
            AcquisitionChangeType.AverageTimes -> {
                scope.updateAverageSettings()
            }
            // Switching the type restarts the averages only when the new type is Average; leaving
            // Average keeps the buffers as they are.
            AcquisitionChangeType.Type -> {
                if (scope.acquisition.acquisitionType == AcquisitionType.Average) {
                    scope.updateAverageSettings()
                }
            }
            else -> {}
        }
    }

    private fun handleChannelChange(scope: ScopeModel, event: ChannelChangeEvent) {
        val type = event.type
        when (type) {
            // Showing or hiding a channel recomputes the sample rate; refresh posts this once per
            // channel, so it runs that many times.
            ChannelChangeType.Display -> {
                scope.updateSampleRate()
            }
            // The changed channel's trigger level keeps its volts at the new scale or offset.
            ChannelChangeType.Scale -> scope.channelTrigger(event.channel)?.followChannelScale()
            ChannelChangeType.Offset -> scope.channelTrigger(event.channel)?.followChannelOffset()
            else -> {}
        }
    }

    /**
     * Pairs a channel with the trigger source option at the same position in the channel list, so
     * the third channel maps to sourceOptions[2]. An unknown channel gives indexOf -1 and
     * getOrNull returns null, so the safe calls skip it.
     */
    private fun channelTrigger(channel: Channel) = getTrigger().sourceOptions.getOrNull(getChannels().list.indexOf(channel))

    private fun handleSampleEvent(scope: ScopeModel, sample: SampleData?) {
        if (sample != null) {
            EventBus.post(SampleEvent(sample, scope))
        }
    }

    private fun handleDataEvent(scope: ScopeModel, data: Acquisition?) {
        if (data != null) {
            // Averaging rewrites the waveforms inside data before the DataEvent is posted, so
            // subscribers and waiting receivers see averaged samples unless skipAveraging is set.
            if (!scope.acquisition.skipAveraging) {
                scope.updateAverages(data.channels, scope.acquisition.scaleMode)
            }
            EventBus.post(DataEvent(data, scope))
            // Storing the frame and draining the queue happen under one lock, so a concurrent
            // requestData either finds this frame or is queued before the drain. Delivery then
            // runs outside the lock.
            val waiting = synchronized(pendingReceivers) {
                lastFrame = data
                pendingReceivers.toList().also { pendingReceivers.clear() }
            }
            waiting.forEach { deliver(data, it) }
        }
    }

    /** The last frame published, and the receivers waiting for a first one. */
    private var lastFrame: Acquisition? = null
    /**
     * Guarded by its own monitor together with lastFrame. Each queued receiver is served once, by
     * the next frame, and is then removed.
     */
    private val pendingReceivers = mutableListOf<ChannelDataReceiver>()

    /**
     * Once any frame has been published, the latest one is delivered at once on the caller's
     * thread; before that, the receiver waits for the next frame.
     */
    override fun requestData(receiver: ChannelDataReceiver) {
        val frame = synchronized(pendingReceivers) { lastFrame ?: null.also { pendingReceivers += receiver } }
        if (frame != null) deliver(frame, receiver)
    }

    /**
     * Calls the receiver in a fixed order: onStart, then onChannelBegin, onChannelData and
     * onChannelEnd for each index from receiver.channels(), then onComplete. An index absent from
     * the frame still gets the three calls, with zero samples. If two channels share an index,
     * associateBy keeps the last one.
     */
    private fun deliver(frame: Acquisition, receiver: ChannelDataReceiver) {
        val byIndex = frame.channels.associateBy { it.index }
        receiver.onStart()
        for (index in receiver.channels()) {
            val samples = byIndex[index]?.main?.waveform?.toArray() ?: ShortArray(0)
            receiver.onChannelBegin(samples.size, index)
            receiver.onChannelData(ShortBuffer.wrap(samples))
            receiver.onChannelEnd(index)
        }
        receiver.onComplete()
    }

    // In Average mode, replaces each channel's main waveform (and, in navigation mode, its navigation waveform) with the running average.
    private fun updateAverages(list: List<ChannelData>, mode: ScaleMode) {
        if (acquisition.acquisitionType == AcquisitionType.Average) {
            list.forEach { channel ->
                val index = channel.index
                // frameCount is set from averageTimes on every frame, not only when the buffers
                // are reset.
                displayBuffers[index].frameCount = acquisition.averageTimes.value
                channel.main.waveform.setData(displayBuffers[index].smooth(channel.main.waveform))
                // Navigation waveforms are averaged only in Navigation mode; otherwise
                // averageBuffers stay untouched.
                if (mode == ScaleMode.Navigation) {
                    averageBuffers[index].frameCount = acquisition.averageTimes.value
                    channel.navigation.waveform.setData(averageBuffers[index].smooth(channel.navigation.waveform))
                }
            }
        }
    }

    // Restarts the running averages of all channels.
    private fun updateAverageSettings() {
        // Runs after scale, deep-length and average-count changes and on switching to Average;
        // every buffer in both lists gets the same skip value.
        val skip = if (acquisition.resetAverageToZero) 0 else 5
        displayBuffers.forEach { it.reset(skip) }
        averageBuffers.forEach { it.reset(skip) }
    }

    /**
     * Called after scale, deep-length and channel-display changes.
     */
    private fun updateSampleRate() {
        val sampleRate = scopeData.sampleRateInfo().sampleRate
        InstrContextLog.Trg.logd("updateSampleRate:$sampleRate")
        // The rate is stored in millions: 250,000,000 becomes 250.0.
        acquisitionUpdater.setSampleRate(sampleRate / 1_000_000.0)
    }

    class ScopeEventListener(private val callback: Consumer<SampleEvent>) {
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(e: SampleEvent) {
            callback.accept(e)
        }
    }

    class TriggerChangeListener(private val callback: Consumer<TriggerChangeEvent>) {
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(f: TriggerChangeEvent) {
            callback.accept(f)
        }
    }

    class DecodeChangeListener(private val callback: Consumer<DecodeChangeEvent>) {
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(e: DecodeChangeEvent) {
            callback.accept(e)
        }
    }

    class ScopeStorageListener(private val callback: Consumer<ScopeStorageChangeEvent>) {
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(e: ScopeStorageChangeEvent) {
            callback.accept(e)
        }
    }

    class WaveformChangeListener(private val callback: Consumer<DataEvent>) {
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onEvent(e: DataEvent) {
            callback.accept(e)
        }
    }

    override fun setAcquisitionState(value: AcquisitionState) {
        acquisitionUpdater.setState(value)
    }

    override fun getSampleData(): AutoSampleContext {
        return scopeData.createAutoContext()
    }

    override fun getChannels(): Channels {
        return channelsHolder.value
    }

    /**
     * Goes through the storage, so this returns whatever was last passed to its setBuffer, or
     * null.
     */
    override fun getStorageBuffer(): Consumer<ShortBuffer>? {
        return getStorage().getBuffer()
    }

    override fun getStorage(): ScopeStorageApi {
        return storageHolder
    }

    override fun getTrigger(): ScopeTriggerImpl {
        return triggerHolder.value
    }

    override fun saveFile(
        filepath: String,
        progressQuery: String,
        delegate: (ScopeResponse) -> Unit
    ) {
        controller.invoke().loadFile(filepath, progressQuery, delegate)
    }

    /**
     * Hands the receiver to whoever subscribes to SerialReceiverEvent.Add; this model keeps no
     * reference to it.
     */
    override fun addSerialReceiver(serialReceiver: SerialReceiver) {
        EventBus.post(SerialReceiverEvent.Add(serialReceiver))
    }

    override fun configure(delegate: (ScopeResponse) -> Unit) {
        controller.invoke().addDoneListener(delegate)
    }

    /**
     * Each subscribe method wraps the callback in a new listener object and returns the handle
     * from registering it.
     */
    override fun onSampleData(callback: Consumer<SampleEvent>): SubscriptionHandle {
        return EventBus.register(ScopeEventListener(callback))
    }

    override fun getAcquisitionEvents(): Consumer<Acquisition?> {
        return acquisitionEvents
    }

    override fun getSampleEvents(): Consumer<SampleData?> {
        return storageEvents
    }

    override fun getDecoder(): DecoderApi {
        return decoderHolder.value
    }

    override fun onAcquisitionChange(callback: Consumer<AcquisitionChangeEvent>): SubscriptionHandle {
        return EventBus.register(AcquisitionChangeListener(callback))
    }

    override fun start() {
        controller.invoke().start()
    }

    override fun stop() {
        controller.invoke().stop()
    }

    override fun disconnect() {
        controller.invoke().reset()
    }

    override fun refresh() {
        // Re-announces the whole state: acquisition with type All, which this model's own handler
        // ignores, then a Display change per channel, a trigger Type change, and decoder changes
        // with second posted before first.
        EventBus.post(AcquisitionChangeEvent(acquisition, AcquisitionChangeType.All))
        for (channel in getChannels().list) {
            EventBus.post(ChannelChangeEvent(channel, ChannelChangeType.Display))
        }
        EventBus.post(TriggerChangeEvent(getTrigger(), TriggerChangeType.Type))
        EventBus.post(DecodeChangeEvent(DecodeChangeType.All, getDecoder().second))
        EventBus.post(DecodeChangeEvent(DecodeChangeType.All, getDecoder().first))
    }

    override fun onWaveformChange(callback: Consumer<DataEvent>): SubscriptionHandle {
        return EventBus.register(WaveformChangeListener(callback))
    }

    override fun onDecodeChange(callback: Consumer<DecodeChangeEvent>): SubscriptionHandle {
        return EventBus.register(DecodeChangeListener(callback))

    }

    override fun onChannelChange(callback: Consumer<ChannelChangeEvent>): SubscriptionHandle {
        return EventBus.register(ChannelChangeListener(callback))
    }

    override fun onStorageChange(callback: Consumer<ScopeStorageChangeEvent>): SubscriptionHandle {
        return EventBus.register(ScopeStorageListener(callback))
    }

    override fun load(delegate: (ScopeResponse) -> Unit) {
        controller.invoke().addProgressListener(delegate)
    }

    override fun onTriggerChange(callback: Consumer<TriggerChangeEvent>): SubscriptionHandle {
        return EventBus.register(TriggerChangeListener(callback))
    }

    /**
     * The context is registered before SerializationHelper.save uses it, and the ready callback is
     * attached to the controller only after saving returns.
     */
    override fun saveState(factoryCallback: () -> Unit) {
        val context = SerializationContext()
        SerializerRegistry.register(context)
        SerializationHelper.save(this, context)
        controller.invoke().addReadyCallback(factoryCallback)
    }
}
