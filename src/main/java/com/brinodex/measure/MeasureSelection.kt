package com.brinodex.measure

import com.brinodex.measure.result.MeasureType
import com.brinodex.vds.launch.measure.MeasureTypeKey

/** A measure type chosen for a channel (ChannelType ordinal). */
data class MeasureSelection(val channel: Int, val measureType: MeasureType)

/** One entry of the chosen list: the channel (ChannelType ordinal) and what is measured on it. */
data class MeasureItem(val channel: Int, val key: MeasureTypeKey)
