package com.brinodex.vds.launch.channel

import android.os.Looper
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.brinodex.instr.scope.trigger.ScopeTriggerType
import com.brinodex.instr.scope.trigger.SlopeType
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.widget.ScaleMenuWrapperView
import com.brinodex.vds.widget.TopMenuWrapperView
import org.junit.Assert.assertSame
import org.robolectric.annotation.Config
import topbar.TopBarPanel
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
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
import com.brinodex.instr.scope.trigger.TimeCondition
import com.brinodex.util.UnitType
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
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
import com.brinodex.vds.widget.ChannelBaseControlView
import com.brinodex.vds.widget.ChannelMenuWrapperView
import com.brinodex.vds.widget.RightMenuWrapperView
import com.carscope.scope.R
import com.zhy.view.flowlayout.TagFlowLayout
import event.TextInputEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import mathmenu.MathChannelMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The channel menu, decode/trigger pages and top trigger info, hosted as MainActivity hosts them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsMenuTest {
    private val rx = TestScheduler()
    private lateinit var controller: ActivityController<AppCompatActivity>
    private lateinit var activity: AppCompatActivity
    private lateinit var root: FrameLayout
    private lateinit var wrapper: ChannelMenuWrapperView
    private val events = mutableListOf<TextInputEvent>()
    private val scope get() = DeviceScope.scope
    private fun <T : androidx.lifecycle.ViewModel> vm(c: Class<T>) = ViewModelProvider(activity).get(c)

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { rx }
        ScopeSettings.setBaseDir(Files.createTempDirectory("s3").toFile())
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Real
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        activity = controller.get()
        root = FrameLayout(activity)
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
        ChannelsMenuManager(activity, activity, root, wrapper)
        vm(MainActivityViewModel::class.java).viewEvents.subscribe { events += it }
    }

    /** Puts back the shared scope and RuntimeConfig state these tests change. */
    @After
    fun tearDown() {
        vm(ChannelManageVM::class.java).channels.forEach { it.enabled.set(true) }
        (0..3).forEach {
            channel(it).apply { probe = 1.0; unit = UnitType.V; inverted = false; coupling = Coupling.DC; bandwidth = 0 }
        }
        vm(RefChannelVM::class.java).refEnabled.set(false)
        vm(MathViewModel::class.java).mathEnabled.set(false)
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Real
        listOf(scope.waveSource.bus1, scope.waveSource.bus2).forEach {
            it.isEnabled = false
            it.busType = BusType.CAN
            it.linBaud = BaudConfig(19200, BaudType.Common, 2)
        }
        scope.getTrigger().source = 0
        if (::main.isInitialized) DeviceScope.stopCurrentFlow()
        controller.destroy()
        RxJavaPlugins.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(id: Int) {
        root.findViewById<View>(id).performClick()
        rx.advanceTimeBy(600, TimeUnit.MILLISECONDS)
        idle()
    }

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    private fun tag(id: Int, index: Int) = click(root.findViewById<TagFlowLayout>(id).getChildAt(index))

    private fun page(): View = wrapper.getChildAt(0)

    private fun channel(i: Int) = scope.getChannels()[i] as ScopeChannel

    private fun keyboard(value: String) {
        (events.last() as TextInputEvent.ShowTextInputEvent).value.callback.onValue(value)
        idle()
    }

    @Test
    fun channelButtonTurnsOnOpensAndTurnsOff() {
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
        vm(ChannelManageVM::class.java).channels[0].enabled.set(true)
        tap(R.id.channel_menu_ch1)
        assertEquals(ChannelType.CH1, RuntimeConfig.selectedChannel)
        click(page().findViewById(R.id.channel_menu_coupling_ac))
        click(page().findViewById(R.id.channel_menu_invert_onoff))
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
        tap(R.id.channel_menu_math)
        assertTrue(math.mathEnabled.get() && !wrapper.isOpened())
        tap(R.id.channel_menu_math)
        // Opening the Math page leaves Math on; closing it turns Math off.
        assertTrue(math.mathEnabled.get() && wrapper.isOpened())
        tap(R.id.channel_menu_math)
        assertFalse(math.mathEnabled.get() || wrapper.isOpened())

        val ref = vm(RefChannelVM::class.java)
        val control = root.findViewById<ChannelBaseControlView>(R.id.channel_menu_ref_control)
        click(control)
        assertTrue(ref.refEnabled.get() && wrapper.isOpened())
        click(page().findViewById(R.id.ref_slot_2))
        assertTrue(ChannelType.Ref2 in RuntimeConfig.openChannels)
        // Ref on with the menu open on another page: the page switches, Ref stays on.
        vm(ChannelManageVM::class.java).channels[0].enabled.set(true)
        tap(R.id.channel_menu_ch1)
        click(control)
        assertTrue(ref.refEnabled.get() && wrapper.isOpened() && page().findViewById<View>(R.id.ref_slot_rg) != null)
        click(control.channelSwitchTv)
        assertFalse(ChannelType.Ref2 in RuntimeConfig.openChannels)
    }

    @Test
    fun s1BusPageLinSettingsAndSummary() {
        val bus = scope.waveSource.bus1
        bus.isEnabled = false
        tap(R.id.decode_menu_s1)
        assertTrue(bus.isEnabled && !wrapper.isOpened())
        tap(R.id.decode_menu_s1)
        assertTrue(wrapper.isOpened())
        assertEquals(8, scope.getTrigger().source)
        tag(R.id.bus_type_tf, BusType.LIN.ordinal)
        assertEquals(View.VISIBLE, page().findViewById<View>(R.id.bus_right_lin_layout).visibility)
        assertEquals(View.GONE, page().findViewById<View>(R.id.bus_right_can_layout).visibility)
        tag(R.id.bus_lin_channel_tf, 2)
        tag(R.id.bus_lin_idle_level_tf, 1)
        click(page().findViewById(R.id.bus_lin_baud_9600))
        assertEquals(Triple(2, LINSType.Low, 1), Triple(bus.linSource, bus.linsType, bus.linBaud.index))
        click(page().findViewById(R.id.bus_lin_baud_user))
        click(page().findViewById(R.id.bus_lin_user_define_tv))
        keyboard("50000")
        assertEquals(BaudType.Custom, bus.linBaud.type)
        // Beyond the LIN custom range (1k..20k) the rate is clamped.
        assertEquals(20_000L, bus.linBaud.rate)
        assertEquals("S1\nLIN", root.findViewById<TextView>(R.id.decode_menu_s1).text.toString())
        assertEquals("20k", root.findViewById<TextView>(R.id.decode_menu_s1_baud_info).text.toString())

        scope.getTrigger().source = 0
        click(root.findViewById(R.id.decode_menu_s1_info))
        assertEquals(UserTriggerType.S1Bus, vm(TriggerVM::class.java).triggerType.get())
    }

    @Test
    fun canConditionButtons() {
        val bus = scope.waveSource.bus2
        bus.isEnabled = true
        bus.busType = BusType.CAN
        tap(R.id.decode_menu_s2)
        assertEquals(View.VISIBLE, page().findViewById<View>(R.id.bus_right_can_layout).visibility)
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 2000)
        val conditions = page().findViewById<RecyclerView>(R.id.bus_can_condition_rv)
        click(conditions.getChildAt(CANWhen.DataID.ordinal))
        tag(R.id.bus_can_channel_tf, 3)
        assertEquals(Pair(CANWhen.DataID, 3), Pair(bus.canWhen, bus.canSource))
        assertTrue(vm(TriggerLevelVM::class.java).busTriggerValue.get() is BusTriggerValue.Secondary)
    }

    @Test
    fun pulsePageSetsSourceConditionPolarityAndBoundedWidth() {
        val panel = PulseTriggerPanel(activity, activity)
        root.addView(panel.getView())
        panel.onVisibleChanged(true)
        click(root.findViewById(R.id.main_menu_trigger_pulse_source_ch3))
        click(root.findViewById(R.id.main_menu_trigger_pulse_condition_greater))
        click(root.findViewById(R.id.main_menu_trigger_pulse_polarity_negative))
        val trigger = scope.getTrigger()
        assertEquals(2, trigger.source)
        assertEquals(TimeCondition.GreaterThan, trigger.levelTrigger.timeCondition)
        assertEquals(Polarity.Negative, trigger.levelTrigger.polarity)
        val time = root.findViewById<TextView>(R.id.main_menu_trigger_pulse_time_value)
        click(time)
        keyboard("5ms")
        assertEquals(5_000_000_000L, trigger.levelTrigger.time)
        assertEquals("5.00ms", time.text.toString())
        click(time)
        keyboard("1ps")
        assertEquals(scope.options.timeMin(), trigger.levelTrigger.time)
    }

    @Test
    fun topTriggerInfoFollowsTheViewModels() {
        val triggerVM = vm(TriggerVM::class.java)
        val levelVM = vm(TriggerLevelVM::class.java)
        val info = TopTrgInfoView(activity)
        root.addView(info)
        info.bindTriggerVM(triggerVM)
        info.bindTriggerLevelVM(levelVM)
        info.bindViewModels()
        val text = info.findViewById<TextView>(R.id.trigger_top_info_tv)
        triggerVM.triggerType.set(UserTriggerType.Edge)
        triggerVM.source.set(1)
        idle()
        assertEquals("2", info.findViewById<TextView>(R.id.trigger_top_info_source).text.toString())
        assertEquals(levelVM.levelText.get(), text.text.toString())

        val bus = triggerVM.s1Bus
        bus.busType.set(BusType.LIN)
        bus.linWhen.set(LINWhen.IDAndData)
        bus.linFrameId.set("11")
        bus.linIdAndData.set("3a")
        bus.linData.set("ff")
        triggerVM.triggerType.set(UserTriggerType.S1Bus)
        idle()
        assertEquals("S1 LIN ID=0x3A Data=0xFF", text.text.toString())
        assertEquals(View.GONE, info.findViewById<View>(R.id.trigger_top_info_source).visibility)
    }

    @Test
    fun rightDrawerAndTriggerBar() {
        val drawer = root.findViewById<RightMenuWrapperView>(R.id.right_menu_wrapper)
        val button = root.findViewById<Button>(R.id.top_ch_slipdown_btn)
        val closedIcon = button.compoundDrawables[1]
        click(button)
        assertTrue(drawer.isOpened())
        assertTrue(button.compoundDrawables[1] !== closedIcon)
        vm(RecordViewModel::class.java).recording.value = true
        idle()
        assertFalse(drawer.isOpened())
        vm(RecordViewModel::class.java).recording.value = false
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        click(button)
        assertFalse(drawer.isOpened())
        assertEquals(activity.getString(R.string.splash_demo_not_this_function), ShadowToast.getTextOfLatestToast())

        val bar = root.findViewById<TriggerLevelView>(R.id.trigger_bar)
        vm(TriggerLevelVM::class.java).visibleState.set(false)
        assertEquals(View.GONE, bar.visibility)
        vm(TriggerLevelVM::class.java).visibleState.set(true)
        assertEquals(View.VISIBLE, bar.visibility)
    }

    private lateinit var main: MainActivity

    /** MainActivity as the app starts it (worker failures printed, not ending the JVM as Bugly would). */
    private fun startMain(): MainActivity {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    private fun triggerTab(): View {
        main.findViewById<RecyclerView>(R.id.top_tab_recycleview).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        return main.findViewById<TopMenuWrapperView>(R.id.top_menu_wrapper).getChildAt(0)
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun triggerTabChoosesTypeAndSlopeAndTheSummaryFollows() {
        startMain()
        val page = triggerTab()
        val icon = main.findViewById<ImageView>(R.id.trigger_top_info_icon)
        click(page.findViewById(R.id.main_menu_trigger_pulse_polarity_positive))
        click(page.findViewById(R.id.main_menu_trigger_type_pulse))
        assertEquals(ScopeTriggerType.Pulse, scope.getTrigger().type)
        assertSame(main.getDrawable(R.drawable.trg_pulse_polarity_p)!!.constantState, icon.drawable.constantState)
        click(page.findViewById(R.id.main_menu_trigger_type_edge))
        click(page.findViewById(R.id.main_menu_trigger_slope_falling))
        assertEquals(ScopeTriggerType.Edge to SlopeType.Fall, scope.getTrigger().type to scope.getTrigger().slopeTrigger.slope)
        assertSame(main.getDrawable(R.drawable.trigger_x)!!.constantState, icon.drawable.constantState)
        click(page.findViewById(R.id.main_menu_trigger_slope_rising))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun timeKeyboardTypesUnitsUnderTheRequestTitle() {
        startMain()
        val time = triggerTab().findViewById<TextView>(R.id.main_menu_trigger_pulse_time_value)
        click(time)
        val panel = main.supportFragmentManager.fragments.filterIsInstance<TopBarPanel>().single().requireView()
        assertEquals(main.getString(R.string.main_menu_trigger_pulse_width), panel.findViewById<TextView>(R.id.top_bar_title).text.toString())
        repeat(10) { click(panel.findViewById(R.id.top_bar_delete)) }
        val keys = panel.findViewById<ViewGroup>(R.id.top_bar_keys)
        listOf("2", ".", "5", "us").forEach { key -> click((0 until keys.childCount).map { keys.getChildAt(it) as Button }.single { it.text == key }) }
        click(panel.findViewById(R.id.top_bar_ok))
        assertEquals(2_500_000L, scope.getTrigger().levelTrigger.time)
        assertEquals("2.50us", time.text.toString())
    }

    @Test
    fun linPresetBaudSetsItsRate() {
        val bus = scope.waveSource.bus1
        bus.isEnabled = false
        tap(R.id.decode_menu_s1)
        tap(R.id.decode_menu_s1)
        tag(R.id.bus_type_tf, BusType.LIN.ordinal)
        click(page().findViewById(R.id.bus_lin_baud_2400))
        assertEquals(2400L, bus.linBaud.rate)
        assertEquals("2.4k", root.findViewById<TextView>(R.id.decode_menu_s1_baud_info).text.toString())
        click(page().findViewById(R.id.bus_lin_baud_user))
        click(page().findViewById(R.id.bus_lin_baud_9600))
        assertEquals(BaudConfig(9600, BaudType.Common, 1), bus.linBaud)
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun triggerLevelKeepsItsVoltsWhenTheChannelScaleChanges() {
        startMain()
        RuntimeConfig.selectedChannel = ChannelType.CH1
        channel(0).scaleIndex = scope.options.voltScales().indexOf(1.0)
        scope.getTrigger().sourceOptions[0].setLevelVoltAndUpdate(-2.0)
        val volts = (main.findViewById<ScaleMenuWrapperView>(R.id.scale_menu_wrapper).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        click(volts.getChildAt(3)) // 1 V/div -> 2 V/div
        assertEquals(2.0, channel(0).voltsPerDiv(), 0.0)
        assertEquals("-2.00V", main.findViewById<TextView>(R.id.trigger_top_info_tv).text.toString())
        click(volts.getChildAt(1))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun triggerPageHasTheThemeBackgroundAndBusPagesEndAtTheRightDrawer() {
        startMain()
        val page = triggerTab() as ViewGroup
        assertEquals(main.getColor(R.color.theme_bg), (page.getChildAt(0).background as ColorDrawable).color)
        scope.waveSource.bus2.isEnabled = true
        main.findViewById<View>(R.id.top_ch_slipdown_btn).performClick()
        main.findViewById<View>(R.id.decode_menu_s2).performClick()
        rx.advanceTimeBy(600, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val drawer = main.findViewById<View>(R.id.right_menu_wrapper)
        val pages = main.findViewById<ChannelMenuWrapperView>(R.id.channel_menu_wrapper)
        assertTrue(drawer.isShown && pages.isShown && pages.width > 0)
        assertTrue(pages.right <= drawer.left)
    }
}
