/*
 * Robolectric tests that drive the channel, math, ref, bus-decode and trigger menus by clicks and
 * simulated keyboard input, then check the process-wide DeviceScope channel, bus and trigger
 * objects and RuntimeConfig. setUp builds a small host layout around a ChannelMenuWrapperView and
 * attaches a ChannelsMenuManager to it. It also sends io-scheduler work to a TestScheduler, so
 * tap() must advance virtual time before that work runs. Tests that need the whole screen call
 * startMain, which starts MainActivity with a trampoline io scheduler and collects worker-thread
 * failures. Keyboard entry is answered through the last TextInputEvent seen on
 * MainActivityViewModel. tearDown puts back the bus, channel, math, ref and trigger-source fields
 * the tests change.
 */
package com.brinodex.vds.launch.channel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.base.ChannelType
import com.brinodex.impl.instr.scope.ScopeChannel
import com.brinodex.instr.scope.Coupling
import com.brinodex.instr.scope.decode.BusType
import com.brinodex.instr.scope.decode.CANWhen
import com.brinodex.instr.scope.decode.LINSType
import com.brinodex.instr.scope.decode.LINWhen
import com.brinodex.instr.scope.trigger.BaudConfig
import com.brinodex.instr.scope.trigger.BaudType
import com.brinodex.instr.scope.trigger.Polarity
import com.brinodex.instr.scope.trigger.ScopeTriggerType
import com.brinodex.instr.scope.trigger.SlopeType
import com.brinodex.instr.scope.trigger.TimeCondition
import com.brinodex.util.UnitType
import com.brinodex.vds.PlainStorageRule
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.graph.WaveformSurfaceManager
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.ref.vm.RefChannelVM
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.scope.ScopeSettings
import com.brinodex.vds.launch.top.TopTrgInfoView
import com.brinodex.vds.launch.trigger.PulseTriggerPanel
import com.brinodex.vds.launch.trigger.TriggerLevelView
import com.brinodex.vds.launch.trigger.vm.BusTriggerValue
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.brinodex.vds.launch.trigger.vm.UserTriggerType
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.widget.ChannelBaseControlView
import com.brinodex.vds.widget.ChannelMenuWrapperView
import com.brinodex.vds.widget.ChannelSelectView2
import com.brinodex.vds.widget.RightMenuWrapperView
import com.brinodex.vds.widget.ScaleMenuWrapperView
import com.brinodex.vds.widget.TopMenuWrapperView
import com.brinodex.widget.ScalePlateView
import com.carscope.scope.R
import com.zhy.view.flowlayout.TagFlowLayout
import event.TextInputEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import mathmenu.MathChannelMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import persist.Storage
import java.time.Duration
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import topbar.TopBarPanel

/** The channel menu, decode/trigger pages and top trigger info, hosted as MainActivity hosts them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsMenuTest {
    /**
     * Virtual-time scheduler: io work queued by the host views runs only when tap() calls
     * advanceTimeBy, never on its own.
     */
    private val rx = TestScheduler()
    private lateinit var controller: ActivityController<AppCompatActivity>
    private lateinit var activity: AppCompatActivity
    private lateinit var root: FrameLayout
    /**
     * Host for the menu pages; page() reads its first child as the page now shown.
     */
    private lateinit var wrapper: ChannelMenuWrapperView
    /**
     * Every view event from MainActivityViewModel in arrival order; keyboard() casts only the last
     * one, so the last event must be a ShowTextInputEvent when it is called.
     */
    private val events = mutableListOf<TextInputEvent>()
    /**
     * A getter, so each use reads DeviceScope.scope as it is at that moment instead of a captured
     * instance.
     */
    private val scope get() = DeviceScope.scope
    /**
     * Uses the plain host activity as owner, so repeated calls with the same class return the one
     * instance stored for that activity.
     */
    private fun <T : androidx.lifecycle.ViewModel> vm(c: Class<T>) = ViewModelProvider(activity).get(c)
    /**
     * Set only by startMain; tearDown then also turns Ref and Math off in MainActivity's own view
     * models, which are separate from the host activity's.
     */
    private var main: MainActivity? = null
    /**
     * Copy-on-write because the default handler appends from worker threads while tearDown reads
     * the list on the test thread.
     */
    private val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    @get:Rule
    val plainStorage = PlainStorageRule()

    @Before
    fun setUp() {
        // From here on Schedulers.io() resolves to rx, so io work waits for virtual time.
        RxJavaPlugins.setIoSchedulerHandler { rx }
        // A fresh temporary directory per test keeps settings files written by one test from being
        // read by another.
        ScopeSettings.setBaseDir(Files.createTempDirectory("s3").toFile())
        // rightDrawerAndTriggerBar switches to Demo; the mode is reset in tearDown.
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Real
        // setup() takes the activity through create, start and resume before views are added.
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        activity = controller.get()
        root = FrameLayout(activity)
        // Plain TextViews carry the four channel button ids so tap() can find and click them by
        // id.
        val channels = LinearLayout(activity).apply { id = R.id.right_channel_layout }
        listOf(R.id.channel_menu_ch1, R.id.channel_menu_ch2, R.id.channel_menu_ch3, R.id.channel_menu_ch4)
            .forEach { channels.addView(TextView(activity).apply { id = it }) }
        root.addView(channels)
        root.addView(RightMenuWrapperView(activity).apply { id = R.id.right_menu_wrapper })
        root.addView(Button(activity).apply { id = R.id.top_ch_slipdown_btn })
        root.addView(TriggerLevelView(activity).apply { id = R.id.trigger_bar })
        wrapper = ChannelMenuWrapperView(activity)
        root.addView(wrapper)
        activity.setContentView(root)
        // The manager is not kept in a field; the tests reach it only through the views and view
        // models it is given.
        ChannelsMenuManager(activity, activity, root, wrapper)
        // Keeps every view event so keyboard() can answer the latest keyboard request.
        vm(MainActivityViewModel::class.java).viewEvents.subscribe { events += it }
    }

    /** Puts back the shared scope and RuntimeConfig state these tests change. */
    @After
    fun tearDown() {
        // Runs only for tests that called startMain.
        main?.let {
            ViewModelProvider(it).get(RefChannelVM::class.java).refEnabled.set(false)
            ViewModelProvider(it).get(MathViewModel::class.java).mathEnabled.set(false)
            DeviceScope.stopCurrentFlow()
        }
        // Restores the math defaults: first source 0, second source 1, operator 0, FFT source 0,
        // FFT window 1.
        vm(MathViewModel::class.java).apply { firstSource.set(0); secondSource.set(1); operator.set(0); fftSource.set(0); fftWindow.set(1) }
        vm(ChannelManageVM::class.java).channels.forEach { it.enabled.set(true) }
        (0..3).forEach {
            // Undoes the probe, unit, inversion, coupling and bandwidth choices made by
            // channelMenuControlsReachTheChannel on all four channels.
            channel(it).apply { probe = 1.0; unit = UnitType.V; inverted = false; coupling = Coupling.DC; bandwidth = 0 }
        }
        vm(RefChannelVM::class.java).refEnabled.set(false)
        vm(MathViewModel::class.java).mathEnabled.set(false)
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Real
        // Both buses go back to off, CAN, and the common 19200 LIN rate with index 2.
        listOf(scope.waveSource.bus1, scope.waveSource.bus2).forEach {
            it.isEnabled = false
            it.busType = BusType.CAN
            it.linBaud = BaudConfig(19200, BaudType.Common, 2)
        }
        // Opening the S1 page sets the trigger source to 8, so it is put back to 0 here.
        scope.getTrigger().source = 0
        controller.destroy()
        RxJavaPlugins.reset()
        // Checked after the cleanup, so the shared state is already reset even when this assertion
        // fails.
        assertTrue("worker thread failed: $uncaught", uncaught.isEmpty())
    }

    /** Starts MainActivity as the app does; a worker thread's failure is reported instead of ending the JVM (Bugly). */
    private fun startMain(vararg extras: Pair<String, String>): MainActivity {
        // Installed for the whole JVM; a failure on any thread is printed and stored for the
        // tearDown check.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e.also { it.printStackTrace() } }
        // Trampoline runs io work at once on the calling thread, so MainActivity's loading
        // finishes without any advanceTimeBy.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val intent = Intent(activity.application, MainActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // main is stored before idle(), so tearDown can reach it even if that idle fails.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { main = it; idle() }
    }

    /** Waits (real time, the main looper stepping) until the waveform surface shows [color]. */
    private fun awaitColor(main: MainActivity, color: Int) {
        // Ten-second real-time budget; each round sleeps 20 ms and then steps the main looper by
        // 20 ms, so drawing on other threads and main-thread work both advance.
        val end = System.currentTimeMillis() + 10_000
        // Reads the private waveformSurfaceManager field by reflection and searches its screen
        // bitmap, which may still be null before the first frame.
        while (!hasPixel(ReflectionHelpers.getField<WaveformSurfaceManager>(main, "waveformSurfaceManager").screen, color)) {
            assertTrue("no pixel of $color", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Only direct children of main_activity_root are searched; single() throws when there is no
     * ChannelSelectView2 or more than one.
     */
    private fun picker(main: MainActivity): ChannelSelectView2 = main.findViewById<ConstraintLayout>(R.id.main_activity_root)
        .let { root -> (0 until root.childCount).map { root.getChildAt(it) } }.filterIsInstance<ChannelSelectView2>().single()

    /**
     * A null bitmap counts as no match; pixels compare as whole ARGB ints, so the alpha byte must
     * match as well.
     */
    private fun hasPixel(bitmap: Bitmap?, color: Int): Boolean {
        bitmap ?: return false
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return pixels.any { it == color }
    }

    /**
     * Runs every main-looper task that is already due, without moving the looper clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * For controls whose click goes through the io scheduler: advancing 600 ms of virtual time
     * lets delayed io work run, then idle() drains what it posted to the main thread.
     */
    private fun tap(id: Int) {
        root.findViewById<View>(id).performClick()
        rx.advanceTimeBy(600, TimeUnit.MILLISECONDS)
        idle()
    }

    /**
     * No virtual-time step, so only effects that reach the main looper directly are seen.
     */
    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * index is the child position inside the TagFlowLayout; for example tag(R.id.probe_list, 3)
     * clicks the fourth probe entry.
     */
    private fun tag(id: Int, index: Int) = click(root.findViewById<TagFlowLayout>(id).getChildAt(index))

    private fun page(): View = wrapper.getChildAt(0)

    /**
     * Zero-based: channel(1) is CH2.
     */
    private fun channel(i: Int) = scope.getChannels()[i] as ScopeChannel

    /**
     * Answers the pending keyboard request as if value had been typed and confirmed.
     */
    private fun keyboard(value: String) {
        (events.last() as TextInputEvent.ShowTextInputEvent).value.callback.onValue(value)
        idle()
    }

    @Test
    fun channelButtonTurnsOnOpensAndTurnsOff() {
        // CH2 is turned off first, so the first tap only turns it on. The second tap opens its
        // page, and the third closes the page and turns the channel off.
        vm(ChannelManageVM::class.java).channels[1].enabled.set(false)
        assertFalse(ChannelType.CH2 in RuntimeConfig.openChannels)
        tap(R.id.channel_menu_ch2)
        assertTrue(channel(1).display && ChannelType.CH2 in RuntimeConfig.openChannels)
        assertFalse(wrapper.isOpened())
        tap(R.id.channel_menu_ch2)
        assertTrue(wrapper.isOpened())
        assertTrue(page().findViewById<View>(R.id.channel_menu_couplingrg) != null)
        tap(R.id.channel_menu_ch2)
        assertFalse(wrapper.isOpened() || channel(1).display || ChannelType.CH2 in RuntimeConfig.openChannels)
    }

    @Test
    fun channelMenuControlsReachTheChannel() {
        // With CH1 already on, a single tap selects it and opens its page.
        vm(ChannelManageVM::class.java).channels[0].enabled.set(true)
        tap(R.id.channel_menu_ch1)
        assertEquals(ChannelType.CH1, RuntimeConfig.selectedChannel)
        click(page().findViewById(R.id.channel_menu_coupling_ac))
        click(page().findViewById(R.id.channel_menu_invert_onoff))
        // Probe image entry 1 gives 10 000, probe list entry 3 gives 1000. After switching to
        // current, probe entry 1 gives 10 with unit A and bandwidth entry 1 gives 20.
        tag(R.id.probe_image_list, 1)
        assertEquals(10_000.0, channel(0).probe, 0.0)
        tag(R.id.probe_list, 3)
        assertEquals(1000.0, channel(0).probe, 0.0)
        click(page().findViewById(R.id.channel_menu_probetype_curr))
        tag(R.id.probe_list, 1)
        tag(R.id.bandwidth_list, 1)
        assertEquals(Coupling.AC, channel(0).coupling)
        assertTrue(channel(0).inverted)
        assertEquals(UnitType.A, channel(0).unit)
        assertEquals(10.0, channel(0).probe, 0.0)
        assertEquals(20, channel(0).bandwidth)
    }

    @Test
    fun mathAndRefPages() {
        val math = vm(MathViewModel::class.java)
        math.mathEnabled.set(false)
        // Math off: the first tap only turns it on, the second opens the page, the third turns it
        // off and closes.
        tap(R.id.channel_menu_math)
        assertTrue(math.mathEnabled.get() && !wrapper.isOpened())
        tap(R.id.channel_menu_math)
        // Opening the Math page leaves Math on; closing it turns Math off.
        assertTrue(math.mathEnabled.get() && wrapper.isOpened())
        tap(R.id.channel_menu_math)
        assertFalse(math.mathEnabled.get() || wrapper.isOpened())

        val ref = vm(RefChannelVM::class.java)
        val control = root.findViewById<ChannelBaseControlView>(R.id.channel_menu_ref_control)
        // One click on the Ref control both enables Ref and opens its page.
        click(control)
        assertTrue(ref.refEnabled.get() && wrapper.isOpened())
        // Slot 2 adds Ref2 to the open channels.
        click(page().findViewById(R.id.ref_slot_2))
        assertTrue(ChannelType.Ref2 in RuntimeConfig.openChannels)
        // Ref on with the menu open on another page: the page switches, Ref stays on.
        vm(ChannelManageVM::class.java).channels[0].enabled.set(true)
        tap(R.id.channel_menu_ch1)
        click(control)
        assertTrue(ref.refEnabled.get() && wrapper.isOpened() && page().findViewById<View>(R.id.ref_slot_rg) != null)
        // The switch text inside the control turns Ref2 off again.
        click(control.channelSwitchTv)
        assertFalse(ChannelType.Ref2 in RuntimeConfig.openChannels)
    }

    @Test
    fun s1BusPageLinSettingsAndSummary() {
        val bus = scope.waveSource.bus1
        // S1 starts off, so the first tap enables the bus and the second opens its page.
        bus.isEnabled = false
        tap(R.id.decode_menu_s1)
        assertTrue(bus.isEnabled && !wrapper.isOpened())
        tap(R.id.decode_menu_s1)
        assertTrue(wrapper.isOpened())
        // Opening the S1 page moves the trigger source to 8.
        assertEquals(8, scope.getTrigger().source)
        // The tag index follows the BusType order, so LIN.ordinal selects LIN.
        tag(R.id.bus_type_tf, BusType.LIN.ordinal)
        assertEquals(View.VISIBLE, page().findViewById<View>(R.id.bus_right_lin_layout).visibility)
        assertEquals(View.GONE, page().findViewById<View>(R.id.bus_right_can_layout).visibility)
        tag(R.id.bus_lin_channel_tf, 2)
        tag(R.id.bus_lin_idle_level_tf, 1)
        click(page().findViewById(R.id.bus_lin_baud_9600))
        // Channel entry 2 gives linSource 2, idle-level entry 1 gives LINSType.Low, and the 9600
        // preset has index 1.
        assertEquals(Triple(2, LINSType.Low, 1), Triple(bus.linSource, bus.linsType, bus.linBaud.index))
        click(page().findViewById(R.id.bus_lin_baud_user))
        click(page().findViewById(R.id.bus_lin_user_define_tv))
        keyboard("50000")
        assertEquals(BaudType.Custom, bus.linBaud.type)
        // Beyond the LIN custom range (1k..20k) the rate is clamped.
        assertEquals(20_000L, bus.linBaud.rate)
        // The button label shows the bus name and type; the rate line shows the clamped 20 000 as
        // "20k".
        assertEquals("S1\nLIN", root.findViewById<TextView>(R.id.decode_menu_s1).text.toString())
        assertEquals("20k", root.findViewById<TextView>(R.id.decode_menu_s1_baud_info).text.toString())

        // Source is reset first, so the info click alone is what selects the S1Bus trigger type.
        scope.getTrigger().source = 0
        click(root.findViewById(R.id.decode_menu_s1_info))
        assertEquals(UserTriggerType.S1Bus, vm(TriggerVM::class.java).triggerType.get())
    }

    @Test
    fun canConditionButtons() {
        val bus = scope.waveSource.bus2
        // S2 is already enabled as CAN, so one tap opens its page directly.
        bus.isEnabled = true
        bus.busType = BusType.CAN
        tap(R.id.decode_menu_s2)
        assertEquals(View.VISIBLE, page().findViewById<View>(R.id.bus_right_can_layout).visibility)
        // A real measure and layout is needed before the RecyclerView has child rows to click.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 2000)
        val conditions = page().findViewById<RecyclerView>(R.id.bus_can_condition_rv)
        // Child position is taken as CANWhen.DataID.ordinal, so the rows must be in CANWhen order.
        click(conditions.getChildAt(CANWhen.DataID.ordinal))
        tag(R.id.bus_can_channel_tf, 3)
        assertEquals(Pair(CANWhen.DataID, 3), Pair(bus.canWhen, bus.canSource))
        // A change on S2 shows as a Secondary bus trigger value.
        assertTrue(vm(TriggerLevelVM::class.java).busTriggerValue.get() is BusTriggerValue.Secondary)
    }

    @Test
    fun pulsePageSetsSourceConditionPolarityAndBoundedWidth() {
        // Built directly on the host activity; onVisibleChanged(true) is called before any click,
        // as a host does when it shows the panel.
        val panel = PulseTriggerPanel(activity, activity)
        root.addView(panel.getView())
        panel.onVisibleChanged(true)
        click(root.findViewById(R.id.main_menu_trigger_pulse_source_ch3))
        click(root.findViewById(R.id.main_menu_trigger_pulse_condition_greater))
        click(root.findViewById(R.id.main_menu_trigger_pulse_polarity_negative))
        val trigger = scope.getTrigger()
        // The CH3 source button gives the zero-based source 2.
        assertEquals(2, trigger.source)
        assertEquals(TimeCondition.GreaterThan, trigger.pulseTrigger.timeCondition)
        assertEquals(Polarity.Negative, trigger.pulseTrigger.polarity)
        val time = root.findViewById<TextView>(R.id.main_menu_trigger_pulse_time_value)
        click(time)
        keyboard("5ms")
        // The stored time is in picoseconds: 5 ms is 5e-3 s, and 5e-3 / 1e-12 gives 5 000 000 000.
        assertEquals(5_000_000_000L, trigger.pulseTrigger.time)
        assertEquals("5.00ms", time.text.toString())
        click(time)
        keyboard("1ps")
        // 1 ps is below the scope minimum, so the stored time becomes options.timeMin().
        assertEquals(scope.options.timeMin(), trigger.pulseTrigger.time)
    }

    @Test
    fun topTriggerInfoFollowsTheViewModels() {
        val triggerVM = vm(TriggerVM::class.java)
        val levelVM = vm(TriggerLevelVM::class.java)
        val info = TopTrgInfoView(activity)
        root.addView(info)
        // The view needs both view models bound before bindViewModels starts following them.
        info.bindTriggerVM(triggerVM)
        info.bindTriggerLevelVM(levelVM)
        info.bindViewModels()
        val text = info.findViewById<TextView>(R.id.trigger_top_info_tv)
        triggerVM.triggerType.set(UserTriggerType.Edge)
        triggerVM.source.set(1)
        idle()
        // Source index 1 is shown one-based as "2".
        assertEquals("2", info.findViewById<TextView>(R.id.trigger_top_info_source).text.toString())
        assertEquals(levelVM.levelText.get(), text.text.toString())

        val bus = triggerVM.s1Bus
        bus.busType.set(BusType.LIN)
        bus.linWhen.set(LINWhen.IDAndData)
        // linFrameId is set but not shown: with IDAndData the summary takes the ID from
        // linIdAndData, upper-cased, and adds the data byte.
        bus.linFrameId.set("11")
        bus.linIdAndData.set("3a")
        bus.linData.set("ff")
        triggerVM.triggerType.set(UserTriggerType.S1Bus)
        idle()
        assertEquals("S1 LIN ID=0x3A Data=0xFF", text.text.toString())
        // A bus trigger hides the source field; going back to Common shows it again along with the
        // level text.
        assertEquals(View.GONE, info.findViewById<View>(R.id.trigger_top_info_source).visibility)
        triggerVM.triggerType.set(UserTriggerType.Common)
        idle()
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.trigger_top_info_source).visibility)
        assertEquals(levelVM.levelText.get(), text.text.toString())
    }

    @Test
    fun rightDrawerAndTriggerBar() {
        val drawer = root.findViewById<RightMenuWrapperView>(R.id.right_menu_wrapper)
        val button = root.findViewById<Button>(R.id.top_ch_slipdown_btn)
        // Index 1 of compoundDrawables is the top drawable; it is compared by reference to see
        // that opening swaps it.
        val closedIcon = button.compoundDrawables[1]
        click(button)
        assertTrue(drawer.isOpened())
        assertTrue(button.compoundDrawables[1] !== closedIcon)
        // Starting a recording closes the open drawer.
        vm(RecordViewModel::class.java).recording.value = true
        idle()
        assertFalse(drawer.isOpened())
        vm(RecordViewModel::class.java).recording.value = false
        // In Demo mode the button leaves the drawer closed and shows a toast instead.
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        click(button)
        assertFalse(drawer.isOpened())
        assertEquals(activity.getString(R.string.splash_demo_not_this_function), ShadowToast.getTextOfLatestToast())

        val bar = root.findViewById<TriggerLevelView>(R.id.trigger_bar)
        // Visibility follows visibleState with no idle() in between.
        vm(TriggerLevelVM::class.java).visibleState.set(false)
        assertEquals(View.GONE, bar.visibility)
        vm(TriggerLevelVM::class.java).visibleState.set(true)
        assertEquals(View.VISIBLE, bar.visibility)
    }

    @Test
    fun mathPageSetsSourcesOperatorAndFft() {
        val math = vm(MathViewModel::class.java)
        // Before any click the view model shows the same alpha and colour index as
        // MathModel.instance.
        assertEquals(MathModel.instance.alpha to MathModel.instance.colorIndex, math.alpha.get() to math.colorIndex.get())
        // Two taps: the first turns Math on, the second opens its page.
        tap(R.id.channel_menu_math)
        tap(R.id.channel_menu_math)
        fun pick(group: Int, index: Int) = click((page().findViewById<ViewGroup>(group)).getChildAt(index))
        // Source entries 2 and 3 are CH3 and CH4, and operator entry 1 is subtraction, so the
        // label reads "CH3-CH4".
        pick(R.id.math_first_source_rg, 2)
        pick(R.id.math_operator_rg, 1)
        pick(R.id.math_second_source_rg, 3)
        assertEquals(Triple(2, 1, 3), Triple(MathModel.instance.firstSource, MathModel.instance.operator, MathModel.instance.secondSource))
        assertEquals("CH3-CH4", page().findViewById<TextView>(R.id.math_label).text.toString())
        // The FFT type hides the arithmetic controls; FFT source entry 1 is CH2, giving
        // "FFT(CH2)".
        click(page().findViewById(R.id.math_type_fft))
        assertEquals(View.GONE, page().findViewById<View>(R.id.math_arithmetic_layout).visibility)
        pick(R.id.math_fft_source_rg, 1)
        pick(R.id.math_fft_window_rg, 3)
        assertEquals(Pair(1, 3), Pair(MathModel.instance.fftSource, MathModel.instance.fftWindow))
        assertEquals("FFT(CH2)", page().findViewById<TextView>(R.id.math_label).text.toString())
        // Switching back to the arithmetic type leaves Math on.
        click(page().findViewById(R.id.math_type_math))
        assertTrue(math.mathEnabled.get())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun mathTraceIsDrawnInTheMathColour() {
        // Native graphics makes the surface draw real pixels; the Mode extra starts MainActivity
        // in Demo.
        val main = startMain("Mode" to "Demo")
        main.findViewById<View>(R.id.channel_menu_math).performClick()
        idle()
        awaitColor(main, activity.getColor(R.color.math_color))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun refPageStoresTheSelectedChannelAndShowsIt() {
        val main = startMain("Mode" to "Demo")
        // Picks CH2 in the channel picker before storing, so the stored reference comes from CH2.
        click(main.findViewById(R.id.btn_selected))
        click(picker(main).findViewById(R.id.channel2_rb))
        click(main.findViewById<ChannelBaseControlView>(R.id.channel_menu_ref_control))
        val page = main.findViewById<ChannelMenuWrapperView>(R.id.channel_menu_wrapper).getChildAt(0)
        // Slot 3 is stored as index 2 in Storage, and the toast names it R3.
        click(page.findViewById(R.id.ref_slot_3))
        click(page.findViewById(R.id.ref_store_btn))
        awaitColor(main, activity.getColor(R.color.ref_color))
        idle()
        assertEquals("R3: " + activity.getString(R.string.save_done), ShadowToast.getTextOfLatestToast())
        assertTrue(Storage.getInstance().getRef(2)!!.endsWith("Ref3.wav"))
    }

    /** As at the README start: SDK 35 keeps the stored reference in Downloads, served by Robolectric's own media provider. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun refStoredInDownloadsIsShown() {
        // Only SDK_INT is changed, by reflection, before MainActivity starts, so the storage path
        // follows the SDK 35 branch.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        val main = startMain("Mode" to "Demo")
        click(main.findViewById<ChannelBaseControlView>(R.id.channel_menu_ref_control))
        val page = main.findViewById<ChannelMenuWrapperView>(R.id.channel_menu_wrapper).getChildAt(0)
        click(page.findViewById(R.id.ref_slot_1))
        click(page.findViewById(R.id.ref_store_btn))
        awaitColor(main, activity.getColor(R.color.ref_color))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun probeAndUnitReachTheChannelPlateAtOnce() {
        // No extras are passed here, unlike the Demo tests.
        val main = startMain()
        main.findViewById<View>(R.id.channel_menu_ch1).performClick()
        idle()
        val page = main.findViewById<ChannelMenuWrapperView>(R.id.channel_menu_wrapper).getChildAt(0)
        val plate = main.findViewById<ScalePlateView>(R.id.channel_scale_plate1)
        // The plate text changes right after the click and its idle(), with no virtual-time step.
        click(page.findViewById<TagFlowLayout>(R.id.probe_image_list).getChildAt(3))
        assertEquals("40.00V", plate.contents.first())
        click(page.findViewById(R.id.channel_menu_probetype_curr))
        assertTrue(plate.contents.first().endsWith("A"))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun channelPickerShowsInsideTheWindow() {
        val main = startMain()
        main.findViewById<View>(R.id.btn_selected).performClick()
        // 100 ms of looper time lets the picker lay out before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val root = main.findViewById<ConstraintLayout>(R.id.main_activity_root)
        val picker = picker(main)
        assertEquals(View.VISIBLE, picker.visibility)
        // The picker must be visible, non-empty and lie fully within the root's height.
        assertTrue(picker.height > 0 && picker.y >= 0 && picker.y + picker.height <= root.height)
    }

    /**
     * Position 0 of the top tab list opens the trigger page; the !! throws if that row has not
     * been bound.
     */
    private fun triggerTab(main: MainActivity): View {
        main.findViewById<RecyclerView>(R.id.top_tab_recycleview).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        return main.findViewById<TopMenuWrapperView>(R.id.top_menu_wrapper).getChildAt(0)
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun triggerTabChoosesTypeAndSlopeAndTheSummaryFollows() {
        val main = startMain()
        val page = triggerTab(main)
        val icon = main.findViewById<ImageView>(R.id.trigger_top_info_icon)
        // Positive polarity is chosen before switching to Pulse, so the pulse icon is the positive
        // one.
        click(page.findViewById(R.id.main_menu_trigger_pulse_polarity_positive))
        click(page.findViewById(R.id.main_menu_trigger_type_pulse))
        assertEquals(ScopeTriggerType.Pulse, scope.getTrigger().type)
        // getDrawable returns new instances, so the icon is compared by its constantState.
        assertSame(main.getDrawable(R.drawable.trg_pulse_polarity_p)!!.constantState, icon.drawable.constantState)
        click(page.findViewById(R.id.main_menu_trigger_type_edge))
        click(page.findViewById(R.id.main_menu_trigger_slope_falling))
        assertEquals(ScopeTriggerType.Edge to SlopeType.Fall, scope.getTrigger().type to scope.getTrigger().slopeTrigger.slope)
        assertSame(main.getDrawable(R.drawable.trigger_x)!!.constantState, icon.drawable.constantState)
        // Slope goes back to rising here because tearDown does not reset it.
        click(page.findViewById(R.id.main_menu_trigger_slope_rising))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun timeKeyboardTypesUnitsUnderTheRequestTitle() {
        val main = startMain()
        val time = triggerTab(main).findViewById<TextView>(R.id.main_menu_trigger_pulse_time_value)
        click(time)
        // The keyboard is a TopBarPanel fragment; exactly one must be attached.
        val panel = main.supportFragmentManager.fragments.filterIsInstance<TopBarPanel>().single().requireView()
        assertEquals(main.getString(R.string.main_menu_trigger_pulse_width), panel.findViewById<TextView>(R.id.top_bar_title).text.toString())
        // Ten deletes clear the existing value, provided it has no more than ten characters.
        repeat(10) { click(panel.findViewById(R.id.top_bar_delete)) }
        val keys = panel.findViewById<ViewGroup>(R.id.top_bar_keys)
        // Keys are found by their text; 2.5 µs is stored as 2 500 000 ps.
        listOf("2", ".", "5", "us").forEach { key -> click((0 until keys.childCount).map { keys.getChildAt(it) as Button }.single { it.text == key }) }
        click(panel.findViewById(R.id.top_bar_ok))
        assertEquals(2_500_000L, scope.getTrigger().pulseTrigger.time)
        assertEquals("2.50us", time.text.toString())
    }

    @Test
    fun linPresetBaudSetsItsRate() {
        val bus = scope.waveSource.bus1
        bus.isEnabled = false
        tap(R.id.decode_menu_s1)
        tap(R.id.decode_menu_s1)
        tag(R.id.bus_type_tf, BusType.LIN.ordinal)
        // The 2400 preset shows as "2.4k".
        click(page().findViewById(R.id.bus_lin_baud_2400))
        assertEquals(2400L, bus.linBaud.rate)
        assertEquals("2.4k", root.findViewById<TextView>(R.id.decode_menu_s1_baud_info).text.toString())
        click(page().findViewById(R.id.bus_lin_baud_user))
        // Going from the user rate back to a preset restores the common type with that preset's
        // index.
        click(page().findViewById(R.id.bus_lin_baud_9600))
        assertEquals(BaudConfig(9600, BaudType.Common, 1), bus.linBaud)
    }

    @Test
    fun linCustomRateKeepsItsRateWhenTheTextIsNotANumber() {
        scope.waveSource.bus1.isEnabled = false
        tap(R.id.decode_menu_s1)
        tap(R.id.decode_menu_s1)
        tag(R.id.bus_type_tf, BusType.LIN.ordinal)
        click(page().findViewById(R.id.bus_lin_baud_user))
        val rate = page().findViewById<TextView>(R.id.bus_lin_user_define_tv)
        click(rate)
        keyboard("5000")
        click(rate)
        // An empty entry is not a number, so the 5000 rate and its "5k" label stay.
        keyboard("")
        assertEquals(5000L, scope.waveSource.bus1.linBaud.rate)
        assertEquals("5k", rate.text.toString())
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun triggerLevelKeepsItsVoltsWhenTheChannelScaleChanges() {
        val main = startMain()
        RuntimeConfig.selectedChannel = ChannelType.CH1
        // Starts CH1 at 1 V/div with the trigger level at -2 V.
        channel(0).scaleIndex = scope.options.voltScales().indexOf(1.0)
        scope.getTrigger().sourceOptions[0].setLevelVoltAndUpdate(-2.0)
        // The volts-per-division row is the second child of the first page in the scale menu.
        val volts = (main.findViewById<ScaleMenuWrapperView>(R.id.scale_menu_wrapper).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        click(volts.getChildAt(3)) // 1 V/div -> 2 V/div
        assertEquals(2.0, channel(0).voltsPerDiv(), 0.0)
        // The level keeps its volts after the scale change, so the top text still reads -2.00 V.
        assertEquals("-2.00V", main.findViewById<TextView>(R.id.trigger_top_info_tv).text.toString())
        click(volts.getChildAt(1))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun triggerPageHasTheThemeBackgroundAndBusPagesEndAtTheRightDrawer() {
        val main = startMain()
        val page = triggerTab(main) as ViewGroup
        // The first child of the trigger page carries a ColorDrawable background in the theme
        // colour.
        assertEquals(main.getColor(R.color.theme_bg), (page.getChildAt(0).background as ColorDrawable).color)
        // S2 is enabled before its button is clicked, so the click opens the S2 page.
        scope.waveSource.bus2.isEnabled = true
        main.findViewById<View>(R.id.top_ch_slipdown_btn).performClick()
        main.findViewById<View>(R.id.decode_menu_s2).performClick()
        // After these performClick calls, virtual time and the main looper are advanced as tap()
        // does.
        rx.advanceTimeBy(600, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val drawer = main.findViewById<View>(R.id.right_menu_wrapper)
        val pages = main.findViewById<ChannelMenuWrapperView>(R.id.channel_menu_wrapper)
        assertTrue(drawer.isShown && pages.isShown && pages.width > 0)
        // The page host must be shown with a real width and end at or left of the drawer's left
        // edge.
        assertTrue(pages.right <= drawer.left)
    }
}
