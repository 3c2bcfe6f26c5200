/*
 * Tests how DeviceScope connects to an IoAdapter, feeds frames into the scope model, runs demo
 * mode, computes the math channel and keeps bus trigger settings in step. setUp points
 * ScopeSettings at a temp directory, installs fresh TriggerVM and MathViewModel instances, and
 * subscribes to waveform changes. tearDown stops any running flow and drops that subscription.
 * Device and demo frames arrive on other threads, so they are gathered in a thread-safe list and
 * awaited by polling.
 */
package com.brinodex.vds.launch.scope

import adapter.IoAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.brinodex.base.ChannelType
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.DataEvent
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.CANWhen
import com.brinodex.instr.scope.trigger.BaudConfig
import com.brinodex.instr.scope.trigger.BaudType
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.flow.DemoScopeFlow
import com.brinodex.vds.launch.scope.flow.DeviceScopeFlow
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import frames.ChannelFrames
import frames.channelData
import function.Consumer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import result.DeviceFailure
import result.DeviceSuccess
import simscope.SimulatedScope
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DeviceScopeTest {
    /**
     * Frames are appended from producer threads while the test thread reads them, hence the
     * copy-on-write list.
     */
    private val frames = CopyOnWriteArrayList<DataEvent>()

    @Before
    fun setUp() {
        ScopeSettings.setBaseDir(dir)
        DeviceScope.setTriggerViewModel(TriggerVM())
        DeviceScope.setMathManageViewModel(MathViewModel())
        DeviceScope.scope.onWaveformChange(Consumer { frames += it }).also { handle = it }
    }

    @After
    fun tearDown() {
        DeviceScope.stopCurrentFlow()
        handle.unsubscribe()
    }

    private lateinit var handle: com.brinodex.instr.scope.SubscriptionHandle

    /**
     * This polls every 10 ms for up to 3 s and fails if fewer than count frames have arrived.
     */
    private fun awaitFrames(count: Int) {
        val end = System.currentTimeMillis() + 3000
        while (frames.size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(frames.size >= count)
    }

    @Test
    fun initializeBuildsModelPreferencesAndInstrument() {
        DeviceScope.initialize()
        assertTrue(DeviceScope.scope is ScopeModel)
        (DeviceScope.scope.acquisition as AcquisitionUpdater).updateScaleIndex(12)
        // VdsApp (the manifest's application) has already initialised the scope under its own storage
        val saved = org.robolectric.util.ReflectionHelpers.getField<File>(DeviceScope.prefManager, "file")
        // Changing the time-base index is written straight into the preference manager's file.
        assertTrue(saved.readText().contains("timeBaseIndex=12"))
    }

    @Test
    fun connectingReadsIdentityAndMakesTheDeviceFlowCurrent() {
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        val sim = SimulatedScope()
        var idnQueries = 0
        // The first *IDN? gets BUSY, and every other query goes to the simulator.
        val busyOnce = object : IoAdapter by sim {
            override fun query(command: String): String {
                if (command == "*IDN?" && idnQueries++ == 0) return "BUSY"
                return sim.query(command)
            }
        }
        val result = DeviceScope.setupDevice(busyOnce)
        assertEquals(
            DeviceInfo("VDS2064", "SN20261216", "V2.0", "100M", "CARSCOPE VDS2064 SN20261216 V2.0", "1.4.2"),
            (result as DeviceSuccess).value,
        )
        // Two queries show that setup asked again after BUSY.
        assertEquals(2, idnQueries)
        assertEquals(400_000, sim.timeout)
        // A recognised device switches the work mode from Demo to Real.
        assertEquals(RuntimeConfig.WorkMode.Real, RuntimeConfig.workMode)
        assertTrue(DeviceScope.currentFlowState is DeviceScopeFlow)
        assertSame(result, DeviceScope.cachedResult)
    }

    @Test
    fun aDeviceThatNeverAnswersFourFieldsFails() {
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        val result = DeviceScope.setupDevice(object : IoAdapter {
            override fun query(command: String) = "SCOPE READY"
            override fun setTimeout(millis: Int) {}
        })
        // An unrecognised reply leaves the work mode at Demo and audio not muted.
        assertEquals("Device unrecognized by query *idn? with response", (result as DeviceFailure).error)
        assertFalse(RuntimeConfig.isMuted)
        assertEquals(RuntimeConfig.WorkMode.Demo, RuntimeConfig.workMode)
    }

    @Test
    fun deviceFramesAndBusBytesReachTheModelUntilStopped() {
        DeviceScope.setupDevice(SimulatedScope())
        val bytes = CopyOnWriteArrayList<ByteArray>()
        // Only bytes from bus 1 are kept.
        DeviceScope.scope.addSerialReceiver { bus, data -> if (bus == 1) bytes += data }
        DeviceScope.scope.waveSource.bus1.isEnabled = true
        awaitFrames(3)
        val frame = frames.last().data
        assertEquals(listOf(0, 1, 2, 3), frame.channels.map { it.index })
        // The CH2 square takes only the codes 100 and 300.
        assertEquals(setOf<Short>(100, 300), frame.channels[1].main.waveform.toArray().toSet()) // CH2 square
        DeviceScope.stopCurrentFlow()
        val count = frames.size
        Thread.sleep(100)
        // No frame arrives in the 100 ms after the flow is stopped.
        assertEquals(count, frames.size)
        DeviceScope.scope.waveSource.bus1.isEnabled = false
        assertEquals(listOf(0x55, 1), bytes.last().take(2).map { it.toInt() })
    }

    @Test
    fun demoModeProducesFramesForTheOpenChannelsUntilItsOwnerIsDestroyed() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        // The owner must be resumed before demo mode starts producing frames.
        owner.registry.currentState = Lifecycle.State.RESUMED
        RuntimeConfig.setChannelEnabled(ChannelType.CH3, false)
        DeviceScope.enterDemoMode(owner)
        assertEquals(RuntimeConfig.WorkMode.Demo, RuntimeConfig.workMode)
        assertTrue(DeviceScope.currentFlowState is DemoScopeFlow)
        awaitFrames(2)
        RuntimeConfig.setChannelEnabled(ChannelType.CH3, true)
        // CH3, index 2, was closed when demo started, so its frames lack it.
        assertEquals(listOf(0, 1, 3), frames.first().data.channels.map { it.index })
        // Destroying the owner ends demo frame production.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        val count = frames.size
        Thread.sleep(100)
        assertEquals(count, frames.size)
    }

    @Test
    fun pushedFramesReachWaveformSubscribers() {
        val pushed = ChannelFrames(listOf(channelData(0, ShortArray(4) { 7 })), 3, ScaleMode.Normal)
        DeviceScope.pushChannelFrames(pushed)
        // The pushed frame reaches subscribers as the same object.
        assertSame(pushed, frames.single().data)
    }

    @Test
    fun mathChannelCombinesTwoChannelsOrTakesTheSpectrumOfOne() {
        val vm = MathViewModel()
        vm.mathEnabled.set(true)
        assertTrue(ChannelType.Math in RuntimeConfig.openChannels)
        vm.secondSource.set(1)
        vm.operator.set(1) // CH1 - CH2
        // 1 V and 2 V at 0.02 V per count; math A has 0.02 V per code
        DeviceScope.pushChannelFrames(ChannelFrames(listOf(channelData(0, ShortArray(8) { 250 }), channelData(1, ShortArray(8) { 300 })), 0, ScaleMode.Normal))
        // 50 - 100 gives -50 codes.
        assertArrayEquals(ShortArray(8) { -50 }, MathModel.instance.waveform)

        vm.mathTypeState.set(MATHTYPE.FFT)
        vm.fftWindow.set(0)
        // Eight periods in 512 samples put the spectrum peak at bin 8, at about the 100-code
        // amplitude.
        val sine = ShortArray(512) { (200 + 100 * sin(2 * PI * 8 * it / 512)).roundToInt().toShort() }
        DeviceScope.pushChannelFrames(ChannelFrames(listOf(channelData(0, sine)), 0, ScaleMode.Normal))
        val spectrum = MathModel.instance.spectrum!!
        assertEquals(8, spectrum.indices.maxByOrNull { spectrum[it] })
        assertEquals(100.0, spectrum[8].toDouble(), 1.0)
        vm.mathEnabled.set(false)
        assertFalse(ChannelType.Math in RuntimeConfig.openChannels)
    }

    @Test
    fun busTriggerSettingsStayInStepWithTheModel() {
        val s1 = TriggerVM().s1Bus
        val bus = DeviceScope.scope.waveSource.bus1
        s1.busType.set(BusType.LIN)
        assertEquals(BusType.LIN, bus.busType)
        s1.setBaudRate(s1.linBaud, 9600)
        assertEquals(BaudConfig(9600, BaudType.Common, 2), bus.linBaud)
        bus.canWhen = CANWhen.DataID
        bus.canDataId = "7FF"
        bus.canRemoteId = "123" // not the ID the current condition uses
        assertEquals(CANWhen.DataID, s1.canWhen.get())
        assertEquals("7FF", s1.canDataId.get())
        // The remote ID is not taken over, because the condition is DataID.
        assertEquals("000", s1.canRemoteId.get())
        DeviceScope.scope.waveSource.bus2.canWhen = CANWhen.RemoteID
        // Changes on bus 2 leave s1 unchanged.
        assertEquals(CANWhen.DataID, s1.canWhen.get())
        // padZeros returns "001F" for "1f" padded to 4: upper case with leading zeros.
        assertEquals("001F", s1.padZeros("1f", 4))
    }

    private companion object {
        /**
         * The temp directory is created once and shared by every test in the class.
         */
        val dir: File = Files.createTempDirectory("scope").toFile()
    }
}
