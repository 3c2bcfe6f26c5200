/*
 * Tests how the scope model's acquisition handles zoom offsets, sample rate, memory depth and
 * averaging. The zoom test clamps and quantises zoom-axis offsets and collects change events. The
 * rate test ties sample rate and depth to the time base and to the shown channels. The two
 * averaging tests feed synthetic frames through the acquisition event sink and read sample 0 of
 * the first channel back from waveform-change events.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.instr.scope.AcquisitionState
import com.brinodex.instr.scope.AcquisitionType
import com.brinodex.instr.scope.AverageTimes
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.DeepLen
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.ScopeControllers
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.instr.scope.TimeScale
import com.brinodex.instr.scope.WaveTrace
import com.brinodex.util.giga
import com.brinodex.util.mega
import function.Consumer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import waveform.WaveData
import java.util.Collections

class AcquisitionTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from its own default
     * ScopeModel.
     */
    private val scope = ScopeModel(ScopeOption.defaultOption()) { ScopeControllers.getInstance() }
    private val acquisition = scope.acquisition as AcquisitionUpdater

    @Test
    fun zoomAxisFollowsAcquisitionAndClampsItsOffset() {
        // Synchronized because the events may arrive off the test thread; the sleep before the
        // final check gives them time.
        val types = Collections.synchronizedList(mutableListOf<AcquisitionChangeType>())
        val handle = scope.onAcquisitionChange(Consumer { if (it.acquisition === acquisition) types += it.type })
        val axis = acquisition.timeAxis
        // The main scale is set first; the zoom axis then picks a finer scale without changing the
        // acquisition's own scale index.
        acquisition.updateScaleIndex(TimeScale.T1ms.ordinal)
        axis.scaleIndex = TimeScale.T100us.ordinal
        assertEquals(TimeScale.T1ms.ordinal, acquisition.scaleIndex())
        // zoom ratio 10 x 10M points / 2
        axis.requestedOffset = 60_000_000
        // A request past the limit from the comment above, 60_000_000 against 50_000_000, is
        // clamped to the limit.
        assertEquals(50_000_000L, axis.requestedOffset)
        axis.requestedOffset = 3
        assertEquals(6_000_000L, axis.offsetPS) // 3 pixels of 2 us
        axis.scaleIndex = TimeScale.T200us.ordinal // 4 us per pixel: quantised to one pixel
        assertEquals(4_000_000L, axis.offsetPS)
        // A zoom scale coarser than the main one, T2ms against T1ms, moves the acquisition's scale
        // along with it.
        axis.scaleIndex = TimeScale.T2ms.ordinal
        assertEquals(TimeScale.T2ms.ordinal, acquisition.scaleIndex())
        axis.requestedOffset = 2
        acquisition.setState(AcquisitionState.Run)
        axis.requestedOffset = 0
        // In Run, the zero request does not take effect here: the offset reads 80_000_000 ps
        // rather than 0.
        assertEquals(80_000_000L, axis.offsetPS)
        acquisition.scaleMode = ScaleMode.Navigation
        axis.requestedOffset = 0
        // In Navigation mode the same zero request is applied as given.
        assertEquals(0L, axis.offsetPS)
        Thread.sleep(400)
        handle.unsubscribe()
        // containsAll checks only that each type appeared, not their order or how often.
        assertTrue(types.containsAll(listOf(AcquisitionChangeType.ZoomScale, AcquisitionChangeType.ZoomOffset, AcquisitionChangeType.Offset)))
    }

    @Test
    fun sampleRateAndDepthFollowTimebaseAndChannels() {
        val factory = SampleContextFactory(scope)
        val option = scope.options
        val rate = factory.sampleRateInfo(option, TimeScale.T5us.ordinal, DeepLen.L10K, giga(1))
        assertEquals(125_000_000L, rate.sampleRate) // 200 MSa/s is reported as 125
        assertEquals(125_000_000L, rate.usablePoints) // usable points: the rate, below the cap
        assertEquals(mega(250), factory.sampleRateInfo(option, TimeScale.T5us.ordinal, DeepLen.L100K, mega(250)).usablePoints)
        // The top rate depends on which channels are listed, not just how many: {2} gives 1 G, {2,
        // 3} gives 500 M, {1, 2} gives 250 M.
        assertEquals(giga(1), factory.topSampleFor(listOf(2)))
        assertEquals(mega(500), factory.topSampleFor(listOf(2, 3)))
        assertEquals(mega(250), factory.topSampleFor(listOf(1, 2)))

        acquisition.updateScaleIndex(TimeScale.T2us.ordinal)
        assertEquals(DeepLen.L10K, scope.getSampleData().get()) // 2 us x 10 x 250 MSa/s
        scope.getChannels()[1].display = false
        scope.getChannels()[2].display = false
        scope.getChannels()[3].display = false
        assertEquals(DeepLen.L100K, scope.getSampleData().get()) // one channel: 1 GSa/s
        acquisition.updateScaleIndex(TimeScale.T5us.ordinal)
        assertEquals(125.0, acquisition.sampleRate, 0.0)
        // At the same T5us scale, raising the depth to L100K changes the reported rate from 125 to
        // 2000.
        acquisition.updateDeepLenIndex(DeepLen.L100K.ordinal)
        assertEquals(2000.0, acquisition.sampleRate, 0.0)
    }

    @Test
    fun averageModeAveragesFramesAndRestartsOnCountChange() {
        val out = mutableListOf<Short>()
        val handle = scope.onWaveformChange(Consumer { e ->
            if (e.scope === scope) out += e.data.channels[0].main.waveform.toArray()[0]
        })
        fun push() = scope.getAcquisitionEvents().accept(frame(100))
        push()
        assertEquals(100.toShort(), out.last()) // Normal mode: unchanged
        // Set before switching to Average, so the average begins from zero rather than from the
        // incoming frame.
        acquisition.resetAverageToZero = true
        acquisition.acquisitionType = AcquisitionType.Average
        acquisition.averageTimes = AverageTimes.X2
        // With X2 the three frames of 100 give 0, then (0 + 100) / 2 = 50, then (50 + 100) / 2 =
        // 75.
        repeat(3) { push() }
        acquisition.averageTimes = AverageTimes.X4
        // Switching to X4 restarts the average: 25 is 100 / 4.
        push()
        acquisition.resetAverageToZero = false
        acquisition.averageTimes = AverageTimes.X2
        repeat(6) { push() }
        handle.unsubscribe()
        // a new length starts from zero; then (old + new) / 2; the restart begins again at zero
        assertArrayEquals(shortArrayOf(100, 0, 50, 75, 25, 0, 0, 0, 0, 0, 50), out.toShortArray())
    }

    @Test
    fun aSteadyFrameAveragedX128SettlesAtItsOwnLevel() {
        var last: Short = 0
        val handle = scope.onWaveformChange(Consumer { e ->
            if (e.scope === scope) last = e.data.channels[0].main.waveform.toArray()[0]
        })
        acquisition.acquisitionType = AcquisitionType.Average
        acquisition.averageTimes = AverageTimes.X128
        // 1500 frames is far more than 128, so the running average has time to converge; the range
        // allows one count of integer rounding.
        repeat(1500) { scope.getAcquisitionEvents().accept(frame(199)) }
        handle.unsubscribe()
        assertTrue("averaged to $last", last in 198..200)
    }

    /**
     * One channel with index 0 whose two traces each hold four copies of [value]; the tests read
     * only sample 0 of the main trace.
     */
    private fun frame(value: Short) = object : Acquisition {
        override val channels = listOf(ChannelData(0, WaveTrace(WaveData(ShortArray(4) { value })), WaveTrace(WaveData(ShortArray(4) { value }))))
    }
}
