/*
 * Tests the measure page, the results box and their dialogs hosted in a plain Robolectric
 * activity. A few tests also use the full main screen through MainScreen. Tile taps raise events
 * on MainActivityViewModel, and the init block answers them by opening MeasureDelayDialog or
 * MainMenuMeasureFragment, or by recording text-input requests. Values come from postTestFrame,
 * whose fixed sine and square waves make every expected reading computable. Each action idles the
 * main looper before anything is asserted, and the drawing tests scan the waveform bitmap pixel by
 * pixel for lines of one colour.
 */
package com.brinodex.vds.launch.measure

import android.graphics.Bitmap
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
import com.brinodex.vds.MainScreen
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.launch.graph.WaveformSurfaceManager
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.phasescale.PhaseScaleDialog
import com.carscope.scope.R
import dialog.BaseDialogFragment
import event.TextInputEvent
import event.TextInputRequest
import format.ValueFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import scopechannel.pixelVoltage
import state.PhaseScaleState
import timeformat.TimeFormatter
import topbar.TopBarPanel
import kotlin.math.abs

/** The measure page, the results box and the measure dialogs in an activity, routed as MainActivity routes them. */
@RunWith(RobolectricTestRunner::class)
class MeasurePagesTest {
    /**
     * setup() drives the activity through create, start and resume, so the views added below are
     * laid out and their holders exist.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val page = MainMenuMeasureView(activity, activity, View(activity))
    /**
     * The box is inflated with no parent and attached to the content layout in init.
     */
    private val box = LayoutInflater.from(activity).inflate(R.layout.measure_box, null)
    /**
     * Requests are kept in arrival order, and phaseScaleEntries answers the last one and checks
     * the digit limits of all of them.
     */
    private val requests = mutableListOf<TextInputRequest>()

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(page.getView())
            addView(box)
        })
        // The box view is built only after the box is in the layout, and the instance is not
        // stored.
        MeasureBoxView(activity, activity, box)
        // This is the activity-scoped view model, and any event not matched below is ignored.
        ViewModelProvider(activity).get(MainActivityViewModel::class.java).viewEvents.subscribe {
            when (it) {
                is TextInputEvent.MeasurePanelEvent -> show(MeasureDelayDialog())
                is TextInputEvent.MeasureResultEvent -> show(MainMenuMeasureFragment())
                is TextInputEvent.ShowTextInputEvent -> requests += it.value
                else -> {}
            }
        }
        // Making the page visible and then idling lets it bind its lists before any test taps a
        // tile.
        page.onVisibleChanged(true)
        idle()
    }

    /**
     * Robolectric's paused main looper holds posted runnables until idle() runs them, so every
     * click helper calls this before returning.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(dialog: BaseDialogFragment) = dialog.showWithSize(400, 450, activity.supportFragmentManager, "MainActivity")

    /**
     * This returns the most recently added dialog, and last() throws when no dialog is showing.
     */
    private fun dialogView() = activity.supportFragmentManager.fragments.filterIsInstance<BaseDialogFragment>().last().requireView()

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The results box recycler lives in box and every other list lives in the page. Every row must
     * be laid out on screen, or the !! fails on a missing holder.
     */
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
        // CH1 is the channel when the page opens, so these taps add CH1 Freq, Pk-Pk and RMS.
        listOf(1, 13, 19).forEach { tap(R.id.measure_type_rv, it) }
        click(page.getView(), R.id.channel2_rb)
        // Tapping +Duty twice leaves a single CH2 +Duty entry, as the next assertion shows.
        repeat(2) { tap(R.id.measure_type_rv, 5) }
        assertEquals(listOf("CH1 Freq", "CH1 Pk-Pk", "CH1 RMS", "CH2 +Duty"), texts(R.id.measure_type_select_recyclerView))
        postTestFrame()
        // Worked values: the 2 V-peak sine gives Pk-Pk 4.000V and RMS 2/√2 = 1.414V. A 100-point
        // period at 20 µs a point is 2 ms, or 500.0Hz. The square is high for 25 of every 100
        // points, giving +Duty 25.0%.
        assertEquals(listOf("Freq: 500.0Hz", "Pk-Pk: 4.000V", "RMS: 1.414V", "+Duty: 25.0%"), texts(R.id.measure_box_recyclerView))

        // Tapping a selected row removes it, and row 1 is CH1 Pk-Pk.
        tap(R.id.measure_type_select_recyclerView, 1)
        assertEquals(listOf("CH1 Freq", "CH1 RMS", "CH2 +Duty"), texts(R.id.measure_type_select_recyclerView))
        click(page.getView(), R.id.clear_all)
        assertEquals(emptyList<String>(), texts(R.id.measure_type_select_recyclerView) + texts(R.id.measure_box_recyclerView))

        // With every open channel disabled, tapping Freq adds nothing. The channels are enabled
        // again before the assertion so later state is as before.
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
        // The delay dialog opens with the page's current channel, CH2, as its first source.
        assertEquals("CH2", dialogView().findViewById<TextView>(R.id.delay_first_channel_select).text)
        // This chooses CH2's first fall against CH1's last rise and confirms with OK.
        listOf(R.id.delay_first_channel_type_first_fall, R.id.delay_second_channel_ch1, R.id.delay_second_channel_type_last_rise, R.id.select_ok)
            .forEach { click(dialogView(), it) }
        click(page.getView(), R.id.channel1_rb)
        tap(R.id.measure_type_rv, 12)
        assertEquals("CH1", dialogView().findViewById<TextView>(R.id.phase_first_channel_select).text)
        listOf(R.id.phase_second_channel_ch3, R.id.select_ok).forEach { click(dialogView(), it) }
        // Confirming with OK dismisses both dialogs.
        assertTrue(activity.supportFragmentManager.fragments.none { it is BaseDialogFragment })

        // CH2's first fall at 24.5 points to CH1's last rise near 400, 20 µs a point; CH3 lags CH1 by a quarter period
        postTestFrame(ch3Shift = 25)
        // The delay is about 375.5 points × 20 µs ≈ 7.51 ms. The phase is 25 of 100 points × 360°
        // = 90°.
        assertEquals(listOf("Delay: 7.511ms", "Phase: 90.0°"), texts(R.id.measure_box_recyclerView))
        tap(R.id.measure_type_rv, 4) // reopens with the last choice
        assertEquals(R.id.delay_second_channel_type_last_rise, dialogView().findViewById<RadioGroup>(R.id.delay_second_channel_type).checkedRadioButtonId)
    }

    @Test
    fun phaseScaleEntries() {
        // The dialog is shown directly, so its text-input requests still flow through the
        // viewEvents subscription from init.
        show(PhaseScaleDialog())
        idle()
        // Clicking a field raises a ShowTextInputEvent, and its request's callback is answered as
        // the keyboard would answer it.
        fun enter(id: Int, value: String) {
            click(dialogView(), id)
            requests.last().callback.onValue(value)
        }
        fun shown() = listOf(R.id.dialog_phase_scale_cylinder_tv, R.id.dialog_phase_scale_angle_tv)
            .map { dialogView().findViewById<TextView>(it).text.toString() }
        enter(R.id.dialog_phase_scale_cylinder_tv, "6")
        enter(R.id.dialog_phase_scale_angle_tv, "10")
        // The cylinder field allows 2 digits and the angle field allows 4.
        assertEquals(listOf(2, 4), requests.map { it.digitLimit })
        assertEquals(listOf("6", "10"), shown())
        enter(R.id.dialog_phase_scale_cylinder_tv, "13") // past 12 cylinders: refused, the angle kept
        enter(R.id.dialog_phase_scale_angle_tv, "3600") // not below the 3600° limit: refused
        assertEquals(listOf("6", "10"), shown())
        // An angle of 4, below the 6 cylinders, is replaced by 360.
        enter(R.id.dialog_phase_scale_angle_tv, "4") // below the cylinder count: reset to 360
        click(dialogView(), R.id.dialog_phase_scale_ok_btn)
        val state = PhaseScaleState.getInstance()
        // OK writes both values into the PhaseScaleState instance returned by getInstance().
        assertEquals(listOf(6, 360), listOf(state.getPhase(), state.getScale()))
    }

    @Test
    fun aRecreatedOrClosedScreenIsLetGo() {
        // The field value is the list object itself, so later size reads see listeners added or
        // removed after this line.
        val listeners = ReflectionHelpers.getField<List<*>>(PhaseScaleState.getInstance(), "listeners")
        val before = listeners.size
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        MainMenuMeasureView(screen.get(), screen.get(), View(screen.get())) // and its phase-scale view model
        MeasureBoxView(screen.get(), screen.get(), LayoutInflater.from(screen.get()).inflate(R.layout.measure_box, null))
        // Recreated, as on a configuration change: the view model stays, the old page and box go
        val vm = ViewModelProvider(screen.recreate().get()).get(MainMenuMeasureVM::class.java)
        // No observers may remain from the page and box of the destroyed activity.
        assertFalse(vm.measureSelectListLiveData.hasObservers() || vm.selectList().hasObservers())
        screen.destroy()
        // Destroying the screen must take the listener count back to where it began.
        assertEquals(before, listeners.size)
    }

    private var screen: MainScreen? = null

    @After
    fun closeMain() {
        screen?.close()
    }

    /** The app's main screen with its Measure tab open. */
    private fun mainMeasureTab(): MainActivity {
        val main = MainScreen().also { screen = it }
        // This taps the tab at position 1 of the top tab list, which opens the Measure tab.
        main.tap(main.activity.findViewById<RecyclerView>(R.id.top_tab_recycleview).findViewHolderForAdapterPosition(1)!!.itemView)
        main.idle(50) // the readout binds on the next frame
        return main.activity
    }

    /** Where lines of [color] cross the whole surface: x from the left, or y from the bottom; a 2 px line counts once. */
    private fun lines(main: MainActivity, color: Int, vertical: Boolean): List<Int> {
        // The bitmap read here is the screen of the activity's WaveformSurfaceManager.
        val screen: Bitmap = ReflectionHelpers.getField<WaveformSurfaceManager>(main, "waveformSurfaceManager").screen!!
        val (count, length) = if (vertical) screen.width to screen.height else screen.height to screen.width
        val found = (0 until count).filter { i ->
            (0 until length).count { j -> color == if (vertical) screen.getPixel(i, j) else screen.getPixel(j, count - 1 - i) } > length / 2
        }
        // Only the first index of each run of adjacent hits is kept, so [100, 101, 300] becomes
        // [100, 300].
        return found.filter { it - 1 !in found }
    }

    private fun assertLines(expected: List<Float>, found: List<Int>) =
        assertTrue("$found, not $expected", found.size == expected.size && found.zip(expected).all { abs(it.first - it.second) <= 1 })

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun cursorsAreChosenMovedDrawnAndRead() {
        val main = mainMeasureTab()
        val color = main.getColor(R.color.cursor_line)
        // The maximum pixel index is used, so fractions of it land on drawable pixels.
        val width = main.findViewById<View>(R.id.waveform_surfaceView).width - 1
        val height = main.findViewById<View>(R.id.waveform_surfaceView).height - 1
        val scope = DeviceScope.scope
        // This is the time of one grid at the current time base, and time(n) formats n grids of
        // it.
        val grid = scope.options.timeBases()[scope.acquisition.timeBaseIndex()].valuePS()
        fun time(grids: Int) = "X1-X2: " + TimeFormatter.format(grids * grid).let { it.value + it.unit }
        fun readout() = listOf(R.id.cursor_info_x, R.id.cursor_info_y).map { main.findViewById<TextView>(it) }
            .filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }
        fun tap(id: Int, times: Int = 1) = repeat(times) { click(main.window.decorView, id) }
        fun line(index: Int) = main.findViewById<RadioGroup>(R.id.cursor_line_rg).getChildAt(index).performClick()

        assertEquals(emptyList<String>(), readout())
        tap(R.id.cursor_type_x)
        assertEquals(listOf(time(5)), readout())
        // Cursors at 1/4 and 3/4 of the width are half the width apart, which the readout gives as
        // 5 grids, so the width spans 10 grids.
        assertLines(listOf(0.25f * width, 0.75f * width), lines(main, color, true))
        line(1) // X2
        // Five steps move X2 by one grid, from 0.75 to 0.65 of the width, which leaves 4 grids
        // between the cursors.
        tap(R.id.cursor_step_down, 5)
        assertEquals(listOf(time(4)), readout())
        line(2) // X1 and X2 locked
        tap(R.id.cursor_step_up, 5)
        assertEquals(listOf(time(4)), readout())
        // Locked, both cursors move up one grid together: X1 goes from 0.25 to 0.35 and X2 from
        // 0.65 to 0.75, so the gap stays 4 grids.
        assertLines(listOf(0.35f * width, 0.75f * width), lines(main, color, true))
        // X cursors draw no horizontal lines.
        assertEquals(emptyList<Int>(), lines(main, color, false))

        tap(R.id.cursor_type_xy) // Y1 at 3/4, Y2 at 1/4 of the 8 grids: 4 grids of CH1
        val ch1 = scope.getChannels()[0]
        // The 200 counts the codes across the 4-grid gap, and the gap is converted to volts with
        // CH1's pixelVoltage.
        assertEquals(listOf(time(4), "Y1-Y2: " + ValueFormatter.formatVolt(200 * ch1.pixelVoltage()) + ch1.unit().name), readout())
        // Horizontal positions are measured from the bottom, as lines() reports them.
        assertLines(listOf(0.25f * height, 0.75f * height), lines(main, color, false))
        tap(R.id.cursor_type_off)
        assertEquals(emptyList<String>(), readout())
        assertEquals(emptyList<Int>(), lines(main, color, true) + lines(main, color, false))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun thePhaseScaleEntryOpensTheDialogAndTheScaleIsDrawn() {
        val main = mainMeasureTab()
        val color = main.getColor(R.color.phase_scale)
        fun dialog() = main.supportFragmentManager.fragments.filterIsInstance<BaseDialogFragment>().last().requireView()
        click(main.window.decorView, R.id.phase_scale_cb)
        click(dialog(), R.id.dialog_phase_scale_cylinder_tv)
        // Clicking the field opens the TopBarPanel keyboard. Two deletes clear the shown entry
        // before 6 is typed and confirmed.
        val keyboard = main.supportFragmentManager.fragments.filterIsInstance<TopBarPanel>().single().requireView()
        repeat(2) { click(keyboard, R.id.top_bar_delete) }
        val keys = keyboard.findViewById<android.view.ViewGroup>(R.id.top_bar_keys)
        (0 until keys.childCount).map { keys.getChildAt(it) as TextView }.single { it.text == "6" }.performClick()
        click(keyboard, R.id.top_bar_ok)
        click(dialog(), R.id.dialog_phase_scale_ok_btn)
        // six cylinders from 350 px left of the centre to 350 px right of it
        val centre = main.findViewById<View>(R.id.waveform_surfaceView).width / 2f
        assertLines((0 until 6).map { centre - 350 + it * 700f / 6 }, lines(main, color, true))
        click(main.window.decorView, R.id.phase_scale_cb)
        // Unchecking the entry removes every phase-scale line from the surface.
        assertEquals(emptyList<Int>(), lines(main, color, true))
    }
}
