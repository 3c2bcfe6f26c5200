package com.brinodex.vds.launch.measure

import android.os.Looper
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.TimeScale
import com.brinodex.instr.scope.WaveTrace
import com.brinodex.vds.launch.scope.DeviceScope
import frames.ChannelFrames
import org.robolectric.Shadows.shadowOf
import waveform.WaveData
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Posts one 500-point frame at 1 ms/div (20 µs a point) into the scope model, codes around 200 at
 * 1 V/div (20 mV a code) like the stand-in scope's: CH1 a sine of 2 V peak, CH2 a 0..2 V square
 * at 25 % duty, each of five periods (2 ms, 500 Hz); CH3 is CH1 shifted by [ch3Shift] points.
 */
fun postTestFrame(ch3Shift: Int = 0) {
    fun wave(index: Int, f: (Int) -> Double) =
        ChannelData(index, WaveTrace(WaveData(ShortArray(500) { (200 + f(it)).roundToInt().toShort() })), WaveTrace(WaveData(ShortArray(0))))
    val channels = listOf(
        wave(0) { 100 * sin(2 * PI * it / 100) },
        wave(1) { if (it % 100 < 25) 100.0 else 0.0 },
        wave(2) { 100 * sin(2 * PI * (it - ch3Shift) / 100) }
    )
    DeviceScope.scope.getAcquisitionEvents().accept(ChannelFrames(channels, TimeScale.T1ms.ordinal, ScaleMode.Normal))
    shadowOf(Looper.getMainLooper()).idle()
}
