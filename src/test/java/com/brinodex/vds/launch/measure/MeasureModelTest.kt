package com.brinodex.vds.launch.measure

import com.brinodex.measure.MeasureSelection
import com.brinodex.measure.algo.Order
import com.brinodex.measure.algo.horizontal.Polarity
import com.brinodex.measure.result.MeasureTypeHorizontal
import com.brinodex.measure.result.MeasureTypeVertical
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.measure.vm.MeasureDelayItem
import com.brinodex.vds.launch.measure.vm.MeasureDelayParams
import com.brinodex.vds.launch.measure.vm.PhaseChannelSelection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasureModelTest {
    @Test
    fun framesGiveTheChosenValues() {
        val vm = MainMenuMeasureVM()
        vm.addMeasure(MeasureSelection(0, MeasureTypeHorizontal.Frequency))
        vm.addMeasure(MeasureSelection(0, MeasureTypeVertical.VoltagePeakToPeak))
        vm.addMeasure(MeasureSelection(0, MeasureTypeVertical.VoltageRms))
        vm.addMeasure(MeasureSelection(1, MeasureTypeHorizontal.DutyCyclePositive))
        vm.delayChannelState.liveParams.value = MeasureDelayParams(
            1, MeasureDelayItem(Order.First, Polarity.Negative), 0, MeasureDelayItem(Order.Last, Polarity.Positive))
        vm.phaseChannelState.phaseSelection.value = PhaseChannelSelection(0, 2)
        postTestFrame(ch3Shift = 25)
        assertEquals(listOf("500.0Hz", "4.000V", "1.414V", "25.0%", "7.511ms", "90.0°"), vm.selectList().value!!.map { it.text })
    }
}
