package com.brinodex.plugin.vdsSave

import com.brinodex.instr.scope.Coupling
import com.brinodex.instr.scope.TimeBase
import java.io.File

enum class SaveFormat { Csv, Wav }

/** Told when a writer starts and when its file is complete; [fileName] is the writer's folder tag. */
interface SaveListener {
    fun onSaveFinished(success: Boolean, fileName: String?, file: File?)
    fun onSaveStarted()
}

/** Channel values written at the head of a CSV file; times in seconds, levels in volts. */
data class CsvChannelInfo(
    val triggerTime: Double,
    val channelIndex: Int,
    val referLevel: Double,
    val coupling: String,
    val scaleIndex: Int,
    val triggerOffset: Double,
    val timeUnit: String,
    val voltsPerDiv: Int,
)

/** Header values stored in a saved WAV file, so the waveform can be shown again as a reference. */
sealed class WavSaveInfo {
    data class ChannelInfo(
        val position: Int,
        val scaleIndex: Int,
        val coupling: Coupling,
        val voltScaleIndex: Int,
        val pointCount: Int,
        val startPoint: Int,
        val displayStart: Int,
        val displayPermille: Int,
        val verticalShift: Float,
        val refPosition: Int,
        val refScaleIndex: Int,
        val triggerMode: Int,
    ) : WavSaveInfo()

    data class MathInfo(
        val position: Int,
        val scaleIndex: Int,
        val unit: String,
        val pointCount: Int,
        val startPoint: Int,
        val sampleRate: Double,
        val timeBase: TimeBase,
        val refPosition: Int,
        val refScaleIndex: Int,
        val triggerMode: Int,
    ) : WavSaveInfo()

    data class FftInfo(
        val position: Int,
        val scaleIndex: Int,
        val unit: String,
        val pointCount: Int,
        val startPoint: Int,
        val sampleRate: Double,
        val timeBase: TimeBase,
        val refPosition: Int,
        val refScaleIndex: Int,
        val triggerMode: Int,
    ) : WavSaveInfo()
}
