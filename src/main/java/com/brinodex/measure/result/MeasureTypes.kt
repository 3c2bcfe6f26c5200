package com.brinodex.measure.result

/** A measurement of one channel's record: a time-axis or a voltage-axis item. */
sealed interface MeasureType

/** Items read along the time axis, from the record's edges. */
enum class MeasureTypeHorizontal : MeasureType {
    Period, Frequency, RiseTime, FallTime, DutyCyclePositive, DutyCycleNegative,
    WidthPositive, WidthNegative, BurstWidth, CycleRms, CycleMean
}

/** Items read along the voltage axis, from the record's levels. */
enum class MeasureTypeVertical : MeasureType {
    Overshoot, Preshoot, VoltagePeakToPeak, Amplitude, VoltageHigh, VoltageLow,
    VoltageMaximum, VoltageMinimum, VoltageRms, VoltageAverage
}
