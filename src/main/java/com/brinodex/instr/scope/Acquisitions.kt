package com.brinodex.instr.scope

import api.ScopeModelInterface

/** One acquired frame: the waveforms of the channels it carries. */
interface Acquisition {
    val channels: List<ChannelData>
}

open class ChannelData(val index: Int, val main: WaveTrace, val navigation: WaveTrace)

class WaveTrace(val waveform: waveform.WaveData)

class DataEvent(val data: Acquisition, val scope: ScopeModelInterface)

class SampleData(val channel: Int, val samples: ShortArray)

class SampleEvent(val sample: SampleData, val scope: ScopeModelInterface)

interface ScopeSettings {
    fun timeBaseIndex(): Int
    fun deepLenIndex(): Int
}

interface Measure : ScopeSettings {
    var scaleMode: ScaleMode

    /** Points in the record, and the first one shown. */
    fun pointCount(): Int
    fun startPoint(): Int

    /** The zoom window's points within the record. */
    fun navigation(): PointWindow

    /** The trigger point's index in the record. */
    fun offset(): Int
}

interface AcquisitionSettings : Measure {
    val acquisitionType: AcquisitionType
    val skipAveraging: Boolean
    val averageTimes: AverageTimes
    val resetAverageToZero: Boolean
    val timeAxis: TimeAxis
    fun timeOffset(): Long
}

/** The zoom (navigation) time axis. */
interface TimeAxis {
    var scaleIndex: Int
    fun getTimePerGrid(): Long
    val pixelTime: Long
    var requestedOffset: Long
    fun getOffsetLimits(): range.OffsetRange
    var offsetPS: Long
    val gridOffset: Double
    val offsetPixels: Long
}

class AcquisitionChangeEvent(val acquisition: AcquisitionSettings, val type: AcquisitionChangeType)

enum class AcquisitionChangeType { All, Scale, DeepLen, AverageTimes, Type, ZoomScale, ZoomOffset, Offset, ScaleModeSwitch }

enum class AcquisitionState { Run, Stop }

enum class AcquisitionType { Normal, Average }

enum class AverageTimes(val value: Int) { X2(2), X4(4), X8(8), X16(16), X32(32), X64(64), X128(128) }

enum class ScaleMode { Normal, Navigation }
