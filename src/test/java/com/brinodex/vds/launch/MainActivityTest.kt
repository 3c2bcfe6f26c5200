/*
 * Robolectric tests that start MainActivity on a landscape 1280×720 dp screen and check the app
 * from end to end: startup files and settings, demo and simulated USB frames on the waveform
 * surface, the panels opened through the view model's event stream, keyboard input, touch locking,
 * recording playback, run/stop/single, auto set, the scale and zoom menus, and the crash screen.
 * Each test builds the activity with start, then follows clicks or events with idle so main-looper
 * work runs, and uses await to poll work on the app's own threads in real time. Drawing is checked
 * by reading the waveform manager's screen bitmap and looking for exact channel or grid colours.
 * DeviceScope, RuntimeConfig, the USB adapter factory and the channel settings are shared by the
 * JVM, so tearDown, and several tests at their end, put them back.
 */
package com.brinodex.vds.launch

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.base.ChannelType
import com.brinodex.base.GraphMode
import com.brinodex.util.log.LogConfig
import com.brinodex.vds.launch.userset.model.RecordManager
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.AcquisitionType
import com.brinodex.instr.scope.AverageTimes
import com.brinodex.measure.MeasureSelection
import com.brinodex.measure.result.MeasureTypeVertical
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.graph.WaveformSurfaceManager
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.measure.MainMenuMeasureFragment
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.scope.flow.DemoScopeFlow
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.widget.ChannelMenuWrapperView
import com.brinodex.vds.widget.ChannelSelectView2
import com.brinodex.vds.widget.FileSelectorDialog
import com.brinodex.vds.widget.ScaleMenuWrapperView
import com.brinodex.vds.widget.TopMenuWrapperView
import com.brinodex.vds.widget.WaveformPanel
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import com.brinodex.widget.ScalePlateView
import com.carscope.scope.R
import acqconfig.AcqConfigPanel
import callback.TextValueCallback
import displaypanel.DisplayPanel
import event.TextInputEvent
import event.TextInputRequest
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import request.DisplayConfigRequest
import request.ScopeConfigRequest
import simscope.SimulatedScope
import topbar.TopBarPanel
import java.io.DataOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved when the test instance is created, so tearDown can restore the adapter factory that a
     * test replaces with a simulated scope.
     */
    private val usbTransport = MainLifecycleObserver.openAdapter
    private lateinit var activity: MainActivity

    /**
     * The handler set in setUp fills this list from any thread and tearDown reads it, so a
     * thread-safe list is needed.
     */
    private val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    /** Bugly (set up by VdsApp) would end the JVM on a worker thread's exception: report it instead. */
    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e.also { it.printStackTrace() } }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() } // the channel buttons' throttle runs at once
    }

    @After
    fun tearDown() {
        // The Rx hook is reset first. Worker failures are then asserted before the shared state
        // below is put back.
        RxJavaPlugins.reset()
        assertTrue("worker thread failed: $uncaught", uncaught.isEmpty())
        DeviceScope.stopCurrentFlow()
        MainLifecycleObserver.openAdapter = usbTransport
        // Some tests switch to Demo mode directly; later tests expect a plain start in Real mode.
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Real
        // Puts SDK_INT back to 35 whatever a test set it to, such as the 29 used for file-based
        // recordings.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        // the app state is one for the JVM: channels back on (a played recording may close them)
        if (::activity.isInitialized) ViewModelProvider(activity).get(ChannelManageVM::class.java).channels.forEach { it.enabled.set(true) }
    }

    /**
     * Each pair becomes a string intent extra, for example "Mode" to "Demo" for the demo flow.
     * setup() takes the activity through create, start and resume, and idle then runs what those
     * steps posted.
     */
    private fun start(vararg extras: Pair<String, String>): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Runs every main-looper task that is already due, then advances the looper's clock by ms and
     * runs tasks that fall due in that span. With 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets worker threads run (real time) while the main looper keeps stepping. */
    private fun await(what: String, done: () -> Boolean) {
        // The limit is five seconds of real time. Each pass sleeps 20 ms for worker threads, then
        // advances the main looper 20 ms so posted UI work keeps up.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle(20)
        }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun vm() = ViewModelProvider(activity).get(MainActivityViewModel::class.java)
    private fun send(event: TextInputEvent) = vm().viewEvents.onNext(event).also { idle() }
    /**
     * Returns null when no fragment of type T is attached, and also when more than one is.
     */
    private inline fun <reified T : Fragment> shown() = activity.supportFragmentManager.fragments.filterIsInstance<T>().singleOrNull()

    /**
     * Reads the activity's private field by reflection. The bitmap can be null, which hasPixel
     * treats as no match.
     */
    private fun screen() = ReflectionHelpers.getField<WaveformSurfaceManager>(activity, "waveformSurfaceManager").screen

    private fun hasPixel(bitmap: Bitmap?, color: Int): Boolean {
        bitmap ?: return false
        // Copies every pixel into one array and compares exact ARGB values, so a blended or
        // antialiased shade of the colour does not count.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return pixels.any { it == color }
    }

    /**
     * n runs from 1 to 4 and picks the matching channel colour resource. Any other n throws from
     * the list index.
     */
    private fun channelColor(n: Int) = app.getColor(listOf(R.color.channel1, R.color.channel2, R.color.channel3, R.color.channel4)[n - 1])

    @Test
    fun appStartCopiesConfigAppliesLanguageAndShowsTheScreen() {
        // These checks run against the application Robolectric already created, before any
        // activity exists: config files copied to external storage, the data folder, and the
        // global logging, scope and runtime state.
        assertTrue(app is VdsApp)
        val root = app.getExternalFilesDir("carscope")!!
        assertTrue(File(root, "carscope.cfg").length() > 0)
        assertTrue(File(root, "carscope_config/crank_sensor.cfg").length() > 0)
        assertTrue(File(root, "carscope_data").isDirectory)
        val japanese = app.createConfigurationContext(android.content.res.Configuration().apply { setLocale(java.util.Locale.JAPANESE) })
        val vdsApp = VdsApp()
        // attachBaseContext is protected, so it is called by reflection on a fresh VdsApp that is
        // used only to read its resulting resources.
        ReflectionHelpers.callInstanceMethod<Unit>(vdsApp, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context::class.java, japanese))
        assertEquals("en", vdsApp.resources.configuration.locales[0].language) // Japanese is not offered
        assertTrue(LogConfig.enabled)
        assertTrue(DeviceScope.scope is ScopeModel)
        assertTrue(RuntimeConfig.isReady)

        start()
        assertEquals(9, view<ScalePlateView>(R.id.channel_scale_plate1).contents.size)
        assertEquals(11, view<ScalePlateView>(R.id.horizontal_plate).contents.size)
        assertEquals(3, view<RecyclerView>(R.id.top_tab_recycleview).adapter!!.itemCount)
        assertEquals(View.VISIBLE, view<View>(R.id.channel_scale_plate_root1).visibility)
        assertTrue(view<View>(R.id.waveform_surfaceView).width > 0)
        // No device is attached in Real mode, so the grid colour on the surface bitmap is what
        // shows a frame was drawn.
        assertTrue(hasPixel(screen(), app.getColor(R.color.wave_grid)))
    }

    @Test
    fun demoModeDrawsTheOpenChannelsAndFeedsTheMeasureBox() {
        start("Mode" to "Demo")
        assertEquals(RuntimeConfig.WorkMode.Demo, RuntimeConfig.workMode)
        assertTrue(DeviceScope.currentFlowState is DemoScopeFlow)
        // Adds a peak-to-peak measurement on channel index 0. The measure box is expected to grow
        // to one row once demo frames are measured.
        ViewModelProvider(activity).get(MainMenuMeasureVM::class.java).addMeasure(MeasureSelection(0, MeasureTypeVertical.VoltagePeakToPeak))
        // Channels 1 and 4, the first and last of the four, must both be drawn.
        await("demo traces") { hasPixel(screen(), channelColor(1)) && hasPixel(screen(), channelColor(4)) }
        val box = view<RecyclerView>(R.id.measure_box_recyclerView)
        await("measure box") { box.adapter!!.itemCount == 1 }
    }

    /**
     * Builds a device with one interface of the given class, a 64-byte bulk OUT endpoint (0x01)
     * and a 64-byte bulk IN endpoint (0x81). The class number also goes into the device path, so
     * the two devices a test attaches get distinct paths.
     */
    private fun usbDevice(interfaceClass: Int): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "scope", interfaceClass, 0, 0)
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "scope", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/00$interfaceClass", 0x5345, 0x1234, 0, 0, 0, "carscope", "VDS",
            "1.0", arrayOf(configuration), "SN1", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "SN1" })
    }

    private fun attach(device: UsbDevice) {
        // Registers the device with the shadow UsbManager with permission granted, broadcasts the
        // attach intent, then runs the main looper so the app's receiver handles it.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
    }

    @Test
    fun attachingTheScopeConnectsItAndDrawsItsFrames() {
        // The app gets a SimulatedScope instead of a USB transport, so the connect path runs
        // without hardware.
        MainLifecycleObserver.openAdapter = { _, _ -> SimulatedScope() }
        start()
        attach(usbDevice(UsbConstants.USB_CLASS_VENDOR_SPEC))
        val overlay = view<View>(R.id.ll_usb_load_dialog)
        // The loading overlay must be up right after attach, before the connection finishes in the
        // background.
        assertEquals(View.VISIBLE, overlay.visibility)
        await("connected") { DeviceScope.cachedResult.isSuccess }
        // Advances the looper clock one second so work the app posts with a delay after connecting
        // runs before the overlay is checked.
        idle(1000)
        assertEquals(View.GONE, overlay.visibility)
        await("device frames") { hasPixel(screen(), channelColor(2)) }

        attach(usbDevice(UsbConstants.USB_CLASS_COMM)) // a scope in USB TNC mode
        // A device with the communications class is answered with a dialog instead of being
        // connected.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun zoomChannelPickerScaleButtonAndCollapseButtons() {
        // Demo mode is set directly rather than through an intent extra; tearDown puts it back to
        // Real.
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        start()
        view<CheckBox>(R.id.top_tab_zoom).performClick()
        assertEquals(GraphMode.Navigation, vm().graphMode.value)
        assertEquals(View.VISIBLE, view<View>(R.id.placeholder1).visibility)
        // In Navigation mode the cursor info moves down: its top margin goes from 55 to 275, and
        // returns to 55 when zoom is turned off.
        assertEquals(275, (view<View>(R.id.cursor_info_root).layoutParams as ConstraintLayout.LayoutParams).topMargin)
        view<CheckBox>(R.id.top_tab_zoom).performClick()
        assertEquals(GraphMode.Normal, vm().graphMode.value)
        assertEquals(View.GONE, view<View>(R.id.placeholder1).visibility)
        assertEquals(55, (view<View>(R.id.cursor_info_root).layoutParams as ConstraintLayout.LayoutParams).topMargin)

        view<View>(R.id.btn_selected).performClick()
        // The picker has no id to look up, so it is found by type among the root layout's direct
        // children, and single() requires exactly one.
        val picker = (0 until view<ConstraintLayout>(R.id.main_activity_root).childCount)
            .map { view<ConstraintLayout>(R.id.main_activity_root).getChildAt(it) }.filterIsInstance<ChannelSelectView2>().single()
        assertEquals(View.VISIBLE, picker.visibility)
        picker.findViewById<RadioButton>(R.id.channel2_rb).performClick()
        // Picking CH2 must update the global RuntimeConfig.selectedChannel, not just the radio
        // group.
        assertEquals(ChannelType.CH2, RuntimeConfig.selectedChannel)

        vm().selectedChannel.set(ChannelType.Ref1)
        view<Button>(R.id.btn_scale).performClick()
        assertTrue(view<ScaleMenuWrapperView>(R.id.scale_menu_wrapper).isOpened())
        val times = view<ScalePlateView>(R.id.horizontal_plate).contents
        // Row 0 of the scale menu is the time row. Child 3 is the + step and child 1 is clicked
        // afterwards to step back.
        val timeRow = (view<ScaleMenuWrapperView>(R.id.scale_menu_wrapper).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        timeRow.getChildAt(3).performClick() // time/div +
        idle()
        assertTrue(times != view<ScalePlateView>(R.id.horizontal_plate).contents)
        timeRow.getChildAt(1).performClick()
        // Restores CH1, the selection the other tests start from.
        vm().selectedChannel.set(ChannelType.CH1)

        view<View>(R.id.rightLayout_btn_fl).performClick()
        view<View>(R.id.bottomLayout_btn_fl).performClick()
        assertEquals(View.GONE, view<View>(R.id.rightLayout).visibility)
        assertEquals(View.GONE, view<View>(R.id.bottomLayout).visibility)
    }

    @Test
    fun eachPanelEventShowsItsPanelAndHidesItAgain() {
        start()
        // Set by the ScopeConfigRequest callback; -1 means the panel never reported a choice.
        var chosen = -1
        // Each show event is paired with the fragment class it must attach. The hide events below
        // are in the same order, because zip pairs them by position.
        val panels = listOf(
            TextInputEvent.ConfigPanelEvent(ScopeConfigRequest("Depth", listOf("1K", "10K"), 0) { chosen = it }, true) to AcqConfigPanel::class.java,
            TextInputEvent.DisplayPanelEvent(DisplayConfigRequest("Grid", listOf("a", "b"), 1, 30) { _, _ -> }, true) to DisplayPanel::class.java,
            TextInputEvent.SizedPanelEvent(40, true) to com.brinodex.vds.launch.ref.LevelConverter::class.java,
            TextInputEvent.WebPanelEvent("file:///android_asset/help/index.html", true) to com.brinodex.vds.launch.help.WebPanel::class.java,
            TextInputEvent.AutomotivePanelEvent(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), true) to com.brinodex.vds.launch.automotive.AutomotivePanel::class.java,
            TextInputEvent.MeasureResultEvent(true) to MainMenuMeasureFragment::class.java,
            TextInputEvent.WaveformPanelEvent(true) to WaveformPanel::class.java,
            TextInputEvent.FileSelectorEvent(true) to FileSelectorDialog::class.java,
        )
        // The hide events carry empty or dummy payloads; only their false flag matters to the
        // check.
        val hide = listOf(
            TextInputEvent.ConfigPanelEvent(ScopeConfigRequest("", emptyList(), 0) {}, false),
            TextInputEvent.DisplayPanelEvent(DisplayConfigRequest("", emptyList(), 0, 0) { _, _ -> }, false),
            TextInputEvent.SizedPanelEvent(0, false),
            TextInputEvent.WebPanelEvent("", false),
            TextInputEvent.AutomotivePanelEvent(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false),
            TextInputEvent.MeasureResultEvent(false),
            TextInputEvent.WaveformPanelEvent(false),
            TextInputEvent.FileSelectorEvent(false),
        )
        panels.zip(hide).forEach { (show, close) ->
            send(show.first)
            // singleOrNull means exactly one fragment of the class must be attached, so a panel
            // shown twice also fails.
            assertNotNull(show.second.simpleName, activity.supportFragmentManager.fragments.singleOrNull { show.second.isInstance(it) })
            send(close)
            assertTrue(show.second.simpleName, activity.supportFragmentManager.fragments.none { show.second.isInstance(it) })
        }

        // The first panel is shown again and confirmed without touching its options, so the
        // callback receives the request's initial index, 0.
        send(panels[0].first)
        shown<AcqConfigPanel>()!!.requireView().findViewById<Button>(R.id.panel_ok).performClick()
        assertEquals(0, chosen)
    }

    @Test
    fun theKeyboardReturnsTypedTextUpToItsLimit() {
        start()
        var typed: String? = null
        // Starts with "12" and a limit of 4 characters. Of the keys 3, 4 and 5, only 3 and 4 fit,
        // giving "1234".
        send(TextInputEvent.ShowTextInputEvent(TextInputRequest(CustomKeyboardModel.Number, "12", 4, TextValueCallback { typed = it }), true))
        val keyboard = shown<TopBarPanel>()!!.requireView()
        listOf("3", "4", "5").forEach { findKey(keyboard, it).performClick() }
        assertEquals("1234", keyboard.findViewById<TextView>(R.id.top_bar_value).text.toString())
        // OK hands the text to the callback and closes the panel once the looper runs.
        keyboard.findViewById<Button>(R.id.top_bar_ok).performClick()
        idle()
        assertEquals("1234", typed)
        assertTrue(activity.supportFragmentManager.fragments.none { it is TopBarPanel })
    }

    private fun findKey(root: View, label: String): View {
        val keys = root.findViewById<android.view.ViewGroup>(R.id.top_bar_keys)
        // Keys are the direct children of top_bar_keys. Each must be a Button, and exactly one may
        // carry the label.
        return (0 until keys.childCount).map { keys.getChildAt(it) as Button }.single { it.text == label }
    }

    @Test
    fun touchesAreDroppedWithOneToastWhileATaskDisablesTouch() {
        start()
        // Save disables touch, so both downs below are swallowed but together raise only one
        // toast.
        activity.userSetListener.onTouchableChanged(false, MainActivity.TouchableType.Save)
        val down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        assertFalse(activity.dispatchTouchEvent(down))
        assertFalse(activity.dispatchTouchEvent(down))
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.common_state_not_complete), ShadowToast.getTextOfLatestToast())
        // After touch is enabled again, the next down is delivered and no new toast appears, so
        // the count stays 1.
        activity.userSetListener.onTouchableChanged(true, MainActivity.TouchableType.Other)
        activity.dispatchTouchEvent(down)
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    private fun pickFile(file: File) {
        // The selector's OK starts an activity for result. That result is answered with a file
        // URI, standing in for the system picker.
        send(TextInputEvent.FileSelectorEvent(true))
        shown<FileSelectorDialog>()!!.requireView().findViewById<Button>(R.id.panel_ok).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun openingARecordingSwitchesToPlaybackUntilBack() {
        start()
        // A file that is not a recording is refused with a toast and nothing plays.
        val other = File(app.cacheDir, "notes.txt").apply { writeText("x") }
        pickFile(other)
        assertEquals(app.getString(R.string.save_select_right_file), ShadowToast.getTextOfLatestToast())

        // SDK_INT stays at 29 for the rest of this test; tearDown sets it back.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 29) // files, not MediaStore
        val recording = File(app.cacheDir, "Record_1.wav")
        // Written with DataOutputStream, so the UTF header carries a two-byte length and the ints
        // are big-endian.
        DataOutputStream(recording.outputStream()).use { out ->
            out.writeUTF("LAUNCH")
            out.writeInt(1) // one record: four channels off, then the time base
            (0 until 4).forEach { out.writeInt(it); out.writeByte(0) }
            out.writeInt(10)
        }
        pickFile(recording)
        assertTrue(RecordManager.obtain().playing)
        // onKeyDown returns true because back is consumed to stop playback instead of leaving the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(RecordManager.obtain().playing)
        Thread.sleep(400) // the playback task ends its pass (it closes the channels of the record)
    }

    private fun tab(index: Int) {
        val tabs = view<RecyclerView>(R.id.top_tab_recycleview)
        // index is an adapter position. The holder is null, and !! throws, if that row is not laid
        // out.
        tabs.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }

    @Test
    fun channelMenuTriggerMeasureSaveAndRecordAreReached() {
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        start()
        view<TextView>(R.id.channel_menu_ch1).performClick()
        // Polled rather than asserted at once, because the menu can finish opening after the click
        // returns.
        await("channel menu") { view<ChannelMenuWrapperView>(R.id.channel_menu_wrapper).isOpened() }

        val top = view<TopMenuWrapperView>(R.id.top_menu_wrapper)
        tab(0)
        assertTrue(top.isOpened())
        val trigger = top.getChildAt(0)
        tab(1)
        // Changing tabs keeps the drawer open but replaces its page, which is checked by the
        // identity of the first child.
        assertTrue(top.isOpened() && top.getChildAt(0) !== trigger)
        tab(2)
        val page = top.getChildAt(0) as android.view.ViewGroup
        page.getChildAt(0).performClick() // save waveform
        idle()
        assertNotNull(shown<WaveformPanel>())
        shown<WaveformPanel>()!!.requireView().findViewById<Button>(R.id.panel_ok).performClick()
        // Saving finishes off the main thread; a toast containing save_done marks the end.
        await("saved") { ShadowToast.getTextOfLatestToast()?.contains(app.getString(R.string.save_done)) == true }

        // The LiveData is taken before the click so it can be read straight after; it turns true
        // at once, while the button changes wait for idle.
        val recording = ViewModelProvider(activity).get(RecordViewModel::class.java).recording
        page.getChildAt(1).performClick() // record
        assertEquals(true, recording.value)
        idle()
        // The auto button is hidden while recording and shown again after stopping.
        assertEquals(View.GONE, view<View>(R.id.btn_auto).visibility)
        page.getChildAt(1).performClick() // stop
        // Stopping asks for a name in a SaveRecordDialog that appears later, so it is polled.
        await("recording named") { shown<com.brinodex.vds.launch.record.SaveRecordDialog>() != null }
        assertEquals(View.VISIBLE, view<View>(R.id.btn_auto).visibility)
    }

    @Test
    fun saveOpensTheSaveWaveformPanel() {
        start()
        view<Button>(R.id.btn_save_sample).performClick()
        idle()
        assertNotNull(shown<WaveformPanel>())
    }

    /** Waits until the picture stays the same for 300 ms (a frame under way when the hold came ends). */
    private fun settle(): Bitmap {
        // Each reading is copied, so later drawing into the live bitmap cannot change the picture
        // kept for comparison.
        var last = screen()!!.copy(Bitmap.Config.ARGB_8888, false)
        await("held") {
            Thread.sleep(300)
            // Each poll waits 300 ms, then compares a fresh copy with the previous one and keeps
            // the fresh one. Two equal copies 300 ms apart end the wait.
            screen()!!.copy(Bitmap.Config.ARGB_8888, false).let { now -> now.sameAs(last).also { last = now } }
        }
        return last
    }

    @Test
    fun runHoldsTheLastFrameUntilTappedAgain() {
        start("Mode" to "Demo")
        val status = view<Button>(R.id.btn_status)
        await("demo traces") { hasPixel(screen(), channelColor(1)) }
        status.performClick()
        val held = settle()
        idle()
        // While held, the status button shows the stop text and the held picture still contains
        // channel 1.
        assertEquals(app.getString(R.string.btn_status_stop), status.text.toString())
        assertTrue(hasPixel(held, channelColor(1)))
        status.performClick()
        idle()
        assertEquals(app.getString(R.string.btn_status), status.text.toString())
        // The held copy is compared with the live bitmap until new demo frames change it.
        await("resumed") { !held.sameAs(screen()) }
    }

    @Test
    fun singleHandsOnOneFrameThenHoldsUntilRun() {
        start("Mode" to "Demo")
        val status = view<Button>(R.id.btn_status)
        await("demo traces") { hasPixel(screen(), channelColor(1)) }
        status.performClick()
        settle()
        val frames = java.util.concurrent.atomic.AtomicInteger()
        // Counts frames delivered to the scope's listener from this point on; the subscription is
        // dropped at the end of the test.
        val counter = DeviceScope.scope.onWaveformChange(function.Consumer { frames.incrementAndGet() })
        view<Button>(R.id.btn_single).performClick()
        // Single must deliver a frame. settle then waits for drawing to stop, and exactly one
        // frame must have arrived.
        await("single frame") { frames.get() > 0 }
        settle()
        idle()
        assertEquals(1, frames.get())
        // Single mode stays on while the scope holds, and the status button still shows the stop
        // text.
        assertTrue(DeviceScope.scope.getTrigger().single)
        assertEquals(app.getString(R.string.btn_status_stop), status.text.toString())
        status.performClick()
        // Tapping status clears single mode at once. More than two further frames show acquisition
        // is running again.
        assertFalse(DeviceScope.scope.getTrigger().single)
        await("resumed") { frames.get() > 2 }
        counter.unsubscribe()
    }

    @Test
    fun autoSetsVoltsPerDivAndTwoPeriodsOfTheSelectedChannel() {
        start("Mode" to "Demo")
        val channels = ViewModelProvider(activity).get(ChannelManageVM::class.java).channels
        vm().selectedChannel.set(ChannelType.CH4) // four periods across 10 ms
        await("demo traces") { hasPixel(screen(), channelColor(4)) }
        view<Button>(R.id.btn_auto).performClick()
        // graphPrompt and touchEnabled are private fields read by reflection. Auto set is done
        // once the prompt shows 100% and touch is enabled again.
        val prompt = ReflectionHelpers.getField<TextView>(activity, "graphPrompt")
        await("auto set") { prompt.text.contains("100%") && ReflectionHelpers.getField<Boolean>(activity, "touchEnabled") }
        idle()
        assertEquals(8, channels[0].scaleIndex.get()) // 160 codes = 3.2 V fit 8 x 0.5 V
        // Four periods in 10 ms make one period 2.5 ms, so two periods span 5 ms. Across the 10
        // divisions marked by the time plate's 11 labels, that is 500 µs per division.
        assertEquals(com.brinodex.instr.scope.TimeScale.T500us.ordinal, DeviceScope.scope.acquisition.timeBaseIndex())
        assertEquals(View.INVISIBLE, prompt.visibility)
        // Puts back the shared channel scales and instrument settings that auto set changed; index
        // 9 is used here as the value to restore.
        channels.forEach { it.scaleIndex.set(9) }
        DeviceScope.vdsInstrument.settings.reset()
        vm().selectedChannel.set(ChannelType.CH1)
    }

    /**
     * Row 0 is the time row and row 1 the volts row, as the tests below use them.
     */
    private fun scaleRow(row: Int) = (view<ScaleMenuWrapperView>(R.id.scale_menu_wrapper).getChildAt(0) as android.view.ViewGroup).getChildAt(row) as android.view.ViewGroup

    private fun choose(option: Int) {
        val panel = shown<AcqConfigPanel>()!!.requireView()
        // option is a child index in the radio group; OK applies it and closes the panel.
        panel.findViewById<RadioGroup>(R.id.panel_options).getChildAt(option).performClick()
        panel.findViewById<Button>(R.id.panel_ok).performClick()
        idle()
    }

    @Test
    fun theSampleRateLineSetsMemoryDepthAndAveraging() {
        start()
        val line = view<TextView>(R.id.tv_memory_and_sample_rate)
        // Keeps the sample-rate part after "pts", to show later that changing the depth changes
        // it.
        val rate = line.text.toString().substringAfter("pts")
        line.performClick()
        idle()
        choose(2) // 100K points
        // choose requires another AcqConfigPanel to be shown after the first OK, so depth and
        // acquisition mode are asked one after the other.
        choose(4) // Average ×16
        val acquisition = DeviceScope.scope.acquisition as AcquisitionUpdater
        assertEquals(AcquisitionType.Average, acquisition.acquisitionType)
        assertEquals(AverageTimes.X16, acquisition.averageTimes)
        assertTrue(line.text.startsWith("100K pts"))
        assertTrue(rate != line.text.toString().substringAfter("pts"))
        // Resets the shared acquisition settings so later tests start from the defaults.
        acquisition.reset()
    }

    @Test
    fun scaleStepsTheSelectedChannelsVoltsPerDiv() {
        start()
        vm().selectedChannel.set(ChannelType.CH2)
        view<Button>(R.id.btn_scale).performClick()
        assertTrue(view<ScaleMenuWrapperView>(R.id.scale_menu_wrapper).isOpened())
        // Index 1 of getChannels is CH2, the channel selected above.
        val channel = (DeviceScope.scope as ScopeModel).getChannels()[1]
        val index = channel.scaleIndex
        val plate = view<ScalePlateView>(R.id.channel_scale_plate2).contents
        scaleRow(1).getChildAt(3).performClick() // volts/div +
        idle()
        // One + click must raise the scale index by exactly one; the index is restored below.
        assertEquals(index + 1, channel.scaleIndex)
        assertTrue(plate != view<ScalePlateView>(R.id.channel_scale_plate2).contents)
        channel.scaleIndex = index
        vm().selectedChannel.set(ChannelType.CH1)
    }

    @Test
    fun zoomDrawsItsWindowAndTheTimeRowStepsTheZoomTimeBase() {
        start("Mode" to "Demo")
        view<CheckBox>(R.id.top_tab_zoom).performClick()
        view<Button>(R.id.btn_scale).performClick()
        val acquisition = DeviceScope.scope.acquisition
        val mainIndex = acquisition.timeBaseIndex()
        // With the zoom axis starting at index 0, mainIndex - 1 + clicks bring it to mainIndex -
        // 1, while the main time base index must not move.
        repeat(mainIndex - 1) { scaleRow(0).getChildAt(3).performClick() } // time/div + up to half the main time base
        idle()
        assertEquals(mainIndex - 1, acquisition.timeAxis.scaleIndex)
        assertEquals(mainIndex, acquisition.timeBaseIndex())
        // Label 6 of the time plate must show the zoom axis's time per division, formatted as the
        // view model formats it.
        assertEquals(MainActivityViewModel.formatTime(acquisition.timeAxis.getTimePerGrid()), view<ScalePlateView>(R.id.horizontal_plate).contents[6])
        // CH2's zoomed period reaches below the lowest row its unzoomed trace takes (0.6 of the height)
        await("zoom window") { screen()?.let { hasPixel(Bitmap.createBitmap(it, 0, it.height * 65 / 100, it.width, it.height * 35 / 100), channelColor(2)) } == true }
        view<CheckBox>(R.id.top_tab_zoom).performClick()
        // Turns zoom off and resets the zoom axis so later tests see index 0.
        acquisition.timeAxis.scaleIndex = 0
    }

    @Test
    fun theHelpBoxFollowsItsPanel() {
        start()
        val help = view<CheckBox>(R.id.top_tab_help)
        help.performClick()
        idle()
        // Back on the panel's dialog closes it, and the help check box must clear with it.
        shown<com.brinodex.vds.launch.help.WebPanel>()!!.requireDialog().onBackPressed()
        idle()
        assertFalse(help.isChecked)
        help.performClick()
        idle()
        // The check box can open the panel again after it was closed by back.
        assertNotNull(shown<com.brinodex.vds.launch.help.WebPanel>())
    }

    @Test
    fun anUncaughtExceptionOpensTheCrashScreen() {
        start()
        // Android starts the manifest's providers with the app, Robolectric on their first use
        app.contentResolver.acquireContentProviderClient("com.carscope.scope.customactivityoncrashinitprovider")!!.close()
        System.setSecurityManager(object : SecurityManager() { // the crash handler would end the JVM
            // All other permission checks are allowed, so only the exit is blocked. The exit then
            // throws on the crashing thread instead of ending the JVM.
            override fun checkPermission(permission: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // join waits for the thread to finish its crash handling before the started activity
            // is checked.
            Thread { throw IllegalStateException("crash") }.apply { start(); join() }
        } finally {
            // Removed in finally, so a failure here cannot leave exits blocked for later tests.
            System.setSecurityManager(null)
        }
        assertEquals(CustomErrorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
