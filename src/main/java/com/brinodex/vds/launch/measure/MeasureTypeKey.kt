package com.brinodex.vds.launch.measure

import com.brinodex.measure.result.MeasureType

/** A tile of the measure grid: its icon and its label. */
data class MeasureTypeItem(val drawableRes: Int, val textRes: Int)

/** What a tile or a chosen entry measures: one measure type, or the delay or phase between two channels. */
sealed class MeasureTypeKey {
    data class HorizontalOrVerticalKey(val measureType: MeasureType) : MeasureTypeKey()
    object DelayKey : MeasureTypeKey()
    object PhaseKey : MeasureTypeKey()
}
