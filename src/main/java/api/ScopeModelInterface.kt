/*
 * Extends ScopeDevice with the acquisition settings, storage, decoder and event subscriptions the
 * app works with. The settings and measure views that ScopeDevice asks for both resolve to the one
 * acquisition object, and the wave source is the decoder, so an implementer supplies acquisition
 * and getDecoder to cover all three. Each on... method takes a callback and returns a
 * SubscriptionHandle whose unsubscribe ends that subscription.
 */
package api

import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.AcquisitionChangeEvent
import com.brinodex.instr.scope.AcquisitionSettings
import com.brinodex.instr.scope.AcquisitionState
import com.brinodex.instr.scope.ChannelChangeEvent
import com.brinodex.instr.scope.DataEvent
import com.brinodex.instr.scope.DeepLen
import com.brinodex.instr.scope.Measure
import com.brinodex.instr.scope.SampleData
import com.brinodex.instr.scope.SampleEvent
import com.brinodex.instr.scope.ScopeDevice
import com.brinodex.instr.scope.ScopeEvent
import com.brinodex.instr.scope.ScopeSettings
import com.brinodex.instr.scope.ScopeStorageApi
import com.brinodex.instr.scope.ScopeStorageChangeEvent
import com.brinodex.instr.scope.SerialReceiver
import com.brinodex.instr.scope.SubscriptionHandle
import decode.DecodeChangeEvent
import decode.DecoderApi
import function.Consumer
import function.Supplier
import trigger.TriggerChangeEvent
import wave.WaveSource
import java.nio.ShortBuffer

/** The scope model as the app sees it. */
interface ScopeModelInterface : ScopeDevice {
    val acquisition: AcquisitionSettings
    /**
     * Both defaults return the acquisition object itself, so a value read through settings,
     * measure or acquisition is the same state.
     */
    override val settings: ScopeSettings get() = acquisition
    override val measure: Measure get() = acquisition
    /**
     * Each read calls getDecoder again; the decoder serves as the wave source because DecoderApi
     * is a WaveSource.
     */
    override val waveSource: WaveSource get() = getDecoder()

    fun setAcquisitionState(value: AcquisitionState)
    fun getSampleData(): Supplier<DeepLen>
    /**
     * Nullable, unlike getSampleData, so callers must handle there being no storage buffer.
     */
    fun getStorageBuffer(): Consumer<ShortBuffer>?
    fun getStorage(): ScopeStorageApi
    fun getDecoder(): DecoderApi
    /**
     * The delegate receives ScopeEvent values, whose done flag and progress percent report how the
     * save goes.
     */
    fun saveFile(filepath: String, progressQuery: String, delegate: (ScopeEvent) -> Unit)
    fun addSerialReceiver(serialReceiver: SerialReceiver)
    fun configure(delegate: (ScopeEvent) -> Unit)
    fun load(delegate: (ScopeEvent) -> Unit)
    fun saveState(factoryCallback: () -> Unit)
    fun refresh()
    fun onSampleData(callback: Consumer<SampleEvent>): SubscriptionHandle
    fun onAcquisitionChange(callback: Consumer<AcquisitionChangeEvent>): SubscriptionHandle
    fun onWaveformChange(callback: Consumer<DataEvent>): SubscriptionHandle
    fun onDecodeChange(callback: Consumer<DecodeChangeEvent>): SubscriptionHandle
    fun onChannelChange(callback: Consumer<ChannelChangeEvent>): SubscriptionHandle
    fun onStorageChange(callback: Consumer<ScopeStorageChangeEvent>): SubscriptionHandle
    fun onTriggerChange(callback: Consumer<TriggerChangeEvent>): SubscriptionHandle
    fun getAcquisitionEvents(): Consumer<Acquisition?>
    fun getSampleEvents(): Consumer<SampleData?>
}
