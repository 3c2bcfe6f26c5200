package com.brinodex.vds.launch.measure

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.phasescale.PhaseScaleDialog
import com.carscope.scope.R
import dialog.BaseDialogFragment
import event.TextInputEvent
import event.TextInputRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import state.PhaseScaleState

/** The measure page, the results box and the measure dialogs in an activity, routed as MainActivity routes them. */
@RunWith(RobolectricTestRunner::class)
class MeasurePagesTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val page = MainMenuMeasureView(activity, activity, View(activity))
    private val box = LayoutInflater.from(activity).inflate(R.layout.measure_box, null)
    private val requests = mutableListOf<TextInputRequest>()

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(page.getView())
            addView(box)
        })
        MeasureBoxView(activity, activity, box)
        ViewModelProvider(activity).get(MainActivityViewModel::class.java).viewEvents.subscribe {
            when (it) {
                is TextInputEvent.MeasurePanelEvent -> show(MeasureDelayDialog())
                is TextInputEvent.MeasureResultEvent -> show(MainMenuMeasureFragment())
                is TextInputEvent.ShowTextInputEvent -> requests += it.value
                else -> {}
            }
        }
        page.onVisibleChanged(true)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(dialog: BaseDialogFragment) = dialog.showWithSize(400, 450, activity.supportFragmentManager, "MainActivity")

    private fun dialogView() = activity.supportFragmentManager.fragments.filterIsInstance<BaseDialogFragment>().last().requireView()

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    private fun texts(id: Int): List<String> {
        val rv = (if (id == R.id.measure_box_recyclerView) box else page.getView()).findViewById<RecyclerView>(id)
        return (0 until rv.adapter!!.itemCount).map { (rv.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() }
    }

    /** Taps the tile at [position] of the measure grid (1 Freq, 4 Delay, 5 +Duty, 12 Phase, 13 Pk-Pk, 19 RMS). */
    private fun tap(rv: Int, position: Int) {
        page.getView().findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun chosenMeasuresAndTheirValues() {
        listOf(1, 13, 19).forEach { tap(R.id.measure_type_rv, it) }
        click(page.getView(), R.id.channel2_rb)
        repeat(2) { tap(R.id.measure_type_rv, 5) }
        assertEquals(listOf("CH1 Freq", "CH1 Pk-Pk", "CH1 RMS", "CH2 +Duty"), texts(R.id.measure_type_select_recyclerView))
        postTestFrame()
        assertEquals(listOf("Freq: 500.0Hz", "Pk-Pk: 4.000V", "RMS: 1.414V", "+Duty: 25.0%"), texts(R.id.measure_box_recyclerView))

        tap(R.id.measure_type_select_recyclerView, 1)
        assertEquals(listOf("CH1 Freq", "CH1 RMS", "CH2 +Duty"), texts(R.id.measure_type_select_recyclerView))
        click(page.getView(), R.id.clear_all)
        assertEquals(emptyList<String>(), texts(R.id.measure_type_select_recyclerView) + texts(R.id.measure_box_recyclerView))

        val shown = RuntimeConfig.openChannels
        shown.forEach { RuntimeConfig.setChannelEnabled(it, false) }
        page.onVisibleChanged(true)
        tap(R.id.measure_type_rv, 1)
        shown.forEach { RuntimeConfig.setChannelEnabled(it, true) }
        assertEquals(emptyList<String>(), texts(R.id.measure_type_select_recyclerView))
    }

    @Test
    fun delayAndPhaseDialogs() {
        click(page.getView(), R.id.channel2_rb)
        tap(R.id.measure_type_rv, 4)
        assertEquals("CH2", dialogView().findViewById<TextView>(R.id.delay_first_channel_select).text)
        listOf(R.id.delay_first_channel_type_first_fall, R.id.delay_second_channel_ch1, R.id.delay_second_channel_type_last_rise, R.id.select_ok)
            .forEach { click(dialogView(), it) }
        click(page.getView(), R.id.channel1_rb)
        tap(R.id.measure_type_rv, 12)
        assertEquals("CH1", dialogView().findViewById<TextView>(R.id.phase_first_channel_select).text)
        listOf(R.id.phase_second_channel_ch3, R.id.select_ok).forEach { click(dialogView(), it) }
        assertTrue(activity.supportFragmentManager.fragments.none { it is BaseDialogFragment })

        // CH2's first fall at 24.5 points to CH1's last rise near 400, 20 µs a point; CH3 lags CH1 by a quarter period
        postTestFrame(ch3Shift = 25)
        assertEquals(listOf("Delay: 7.511ms", "Phase: 90.0°"), texts(R.id.measure_box_recyclerView))
        tap(R.id.measure_type_rv, 4) // reopens with the last choice
        assertEquals(R.id.delay_second_channel_type_last_rise, dialogView().findViewById<RadioGroup>(R.id.delay_second_channel_type).checkedRadioButtonId)
    }

    @Test
    fun phaseScaleEntries() {
        show(PhaseScaleDialog())
        idle()
        fun enter(id: Int, value: String) {
            click(dialogView(), id)
            requests.last().callback.onValue(value)
        }
        fun shown() = listOf(R.id.dialog_phase_scale_cylinder_tv, R.id.dialog_phase_scale_angle_tv)
            .map { dialogView().findViewById<TextView>(it).text.toString() }
        enter(R.id.dialog_phase_scale_cylinder_tv, "6")
        enter(R.id.dialog_phase_scale_angle_tv, "10")
        assertEquals(listOf(2, 4), requests.map { it.digitLimit })
        assertEquals(listOf("6", "10"), shown())
        enter(R.id.dialog_phase_scale_cylinder_tv, "13") // past 12 cylinders: refused, the angle kept
        enter(R.id.dialog_phase_scale_angle_tv, "3600") // not below the 3600° limit: refused
        assertEquals(listOf("6", "10"), shown())
        enter(R.id.dialog_phase_scale_angle_tv, "4") // below the cylinder count: reset to 360
        click(dialogView(), R.id.dialog_phase_scale_ok_btn)
        val state = PhaseScaleState.getInstance()
        assertEquals(listOf(6, 360), listOf(state.getPhase(), state.getScale()))
    }
}
