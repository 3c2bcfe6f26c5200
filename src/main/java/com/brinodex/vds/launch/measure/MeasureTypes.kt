/*
 * Defines, in one ordered table, which measurements the measure menu offers and how each looks.
 * Each key is a HorizontalOrVerticalKey wrapping a horizontal or vertical measurement type, or
 * else the singleton DelayKey or PhaseKey. Each value pairs a drawable with a string resource.
 * MainMenuMeasureView takes the values in order as its grid and maps a tapped item back to its
 * key. MeasureSelectAdapter also receives the table.
 */
package com.brinodex.vds.launch.measure

import com.carscope.scope.R
import com.brinodex.measure.result.MeasureTypeHorizontal
import com.brinodex.measure.result.MeasureTypeVertical
import com.brinodex.vds.launch.measure.MeasureTypeKey.DelayKey
import com.brinodex.vds.launch.measure.MeasureTypeKey.HorizontalOrVerticalKey
import com.brinodex.vds.launch.measure.MeasureTypeKey.PhaseKey

/**
 * A single shared instance, so the grid and the selected-items list read the same table.
 */
object MeasureTypes {
    /**
     * @see MeasureTypeHorizontal
     * @see MeasureTypeVertical
     * @see MeasureTypeKey
     * @see MeasureTypeItem
     */
    val measureDisplayMap = mapOf(

            HorizontalOrVerticalKey(MeasureTypeHorizontal.Period) to MeasureTypeItem(R.drawable.measure_period_bg, R.string.main_menu_measure_period),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.Frequency) to MeasureTypeItem(R.drawable.measure_freq_bg, R.string.main_menu_measure_freq),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.RiseTime) to MeasureTypeItem(R.drawable.measure_rise_time_bg, R.string.main_menu_measure_rise_time),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.FallTime) to MeasureTypeItem(R.drawable.measure_fall_time_bg, R.string.main_menu_measure_fall_time),
            DelayKey to MeasureTypeItem(R.drawable.measure_delay_bg, R.string.main_menu_measure_delay),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.DutyCyclePositive) to MeasureTypeItem(R.drawable.measure_p_duty_bg, R.string.main_menu_measure_p_duty),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.DutyCycleNegative) to MeasureTypeItem(R.drawable.measure_n_duty_bg, R.string.main_menu_measure_n_duty),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.WidthPositive) to MeasureTypeItem(R.drawable.measure_p_width_bg, R.string.main_menu_measure_p_width),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.WidthNegative) to MeasureTypeItem(R.drawable.measure_n_width_bg, R.string.main_menu_measure_n_width),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.BurstWidth) to MeasureTypeItem(R.drawable.measure_burstw_bg, R.string.main_menu_measure_burstW),
            HorizontalOrVerticalKey(MeasureTypeVertical.Overshoot) to MeasureTypeItem(R.drawable.measure_rov_bg, R.string.main_menu_measure_rov),
            HorizontalOrVerticalKey(MeasureTypeVertical.Preshoot) to MeasureTypeItem(R.drawable.measure_fov_bg, R.string.main_menu_measure_fov),
            PhaseKey to MeasureTypeItem(R.drawable.measure_phase_bg, R.string.main_menu_measure_phase),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltagePeakToPeak) to MeasureTypeItem(R.drawable.measure_pk_pk_bg, R.string.main_menu_measure_pkpk),
            HorizontalOrVerticalKey(MeasureTypeVertical.Amplitude) to MeasureTypeItem(R.drawable.measure_amp_bg, R.string.main_menu_measure_amp),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltageHigh) to MeasureTypeItem(R.drawable.measure_high_bg, R.string.main_menu_measure_high),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltageLow) to MeasureTypeItem(R.drawable.measure_low_bg, R.string.main_menu_measure_low),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltageMaximum) to MeasureTypeItem(R.drawable.measure_max_bg, R.string.main_menu_measure_max),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltageMinimum) to MeasureTypeItem(R.drawable.measure_min_bg, R.string.main_menu_measure_min),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltageRms) to MeasureTypeItem(R.drawable.measure_rms_bg, R.string.main_menu_measure_rms),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.CycleRms) to MeasureTypeItem(R.drawable.measure_crms_bg, R.string.main_menu_measure_crms),
            HorizontalOrVerticalKey(MeasureTypeVertical.VoltageAverage) to MeasureTypeItem(R.drawable.measure_mean_bg, R.string.main_menu_measure_mean),
            HorizontalOrVerticalKey(MeasureTypeHorizontal.CycleMean) to MeasureTypeItem(R.drawable.measure_cmean_bg, R.string.main_menu_measure_cmean)
    )


}
