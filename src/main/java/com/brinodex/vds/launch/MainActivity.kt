/*
 * Builds and runs the main waveform screen: initViews, called once from onCreate, inflates the
 * layout, creates the surface, menu, popup and panel managers, and wires every button, checkbox
 * and view-model observer. Panel show and dismiss requests arrive as TextInputEvent values on the
 * view model's viewEvents stream and are routed to MainActivityPanels by dispatchViewEvent. A USB
 * loading overlay is shown while connecting; it is hidden once the device is both attached and
 * permitted, on TNC mode, or by a 22 s timeout timer kept in timerTaskList. While userSetListener
 * reports touches disabled, every touch is swallowed with a throttled toast. Pausing during an
 * auto-set or self-adjust task, or any configuration change delivered here, restarts the whole
 * process.
 */
package com.brinodex.vds.launch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Process
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import overlay.OverlayPanel
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.base.GraphMode
import com.brinodex.instr.InstrContextLog
import com.brinodex.util.ClickThrottle
import com.brinodex.vds.launch.channel.ChannelsMenuManager
import com.brinodex.vds.launch.graph.WaveformSurfaceManager
import com.brinodex.vds.launch.mainActivity.AcquisitionControlManager
import com.brinodex.vds.launch.mainActivity.RecordPopupManager
import com.brinodex.vds.launch.mainActivity.ScaleMenuManager
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.mainActivity.ChannelSelectPopupManager
import com.brinodex.vds.launch.mainActivity.MainActivityPanels
import com.brinodex.vds.launch.measure.MeasureBoxView
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.top.TopTrgInfoView
import com.brinodex.vds.launch.top.TopViewManager
import com.brinodex.vds.launch.usb.UsbCallback
import com.brinodex.vds.launch.usb.UsbViewModel
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.launch.userset.vm.SwitchMenuType
import com.brinodex.vds.launch.userset.vm.UserSetListener
import com.brinodex.vds.utils.UriFileUtils
import com.brinodex.vds.widget.ChannelMenuWrapperView
import com.brinodex.vds.widget.ChannelSelectView2
import com.brinodex.vds.widget.RecordButtonView
import com.brinodex.vds.widget.ScaleMenuWrapperView
import com.brinodex.vds.widget.TopMenuWrapperView
import com.brinodex.widget.ScalePlateView
import com.brinodex.widget.SlidingWrapperView
import databinding.CursorInfoViewBinding
import event.TextInputEvent
import ext.observe
import ext.showToast
import ext.viewRect
import ext.isMainChannel
import ext.isMathChannel
import ext.UriPathUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.cursor.vm.CursorInfoVM

class MainActivity : PermissionActivity() {

    private lateinit var channelsMenuManager: ChannelsMenuManager
    private lateinit var topViewManager: TopViewManager
    private lateinit var channelSelectPopupManager: ChannelSelectPopupManager
    /**
     * Stays null unless the app name is one of the three that get a record button in initViews, so
     * every use goes through a safe call.
     */
    private var recordPopupManager: RecordPopupManager? = null
    private lateinit var channelScalePlate1: ScalePlateView
    private lateinit var channelScalePlate2: ScalePlateView
    private lateinit var channelScalePlate3: ScalePlateView
    private lateinit var channelScalePlate4: ScalePlateView
    private lateinit var horizontalScalePlate1: ScalePlateView
    private lateinit var waveformSurfaceManager: WaveformSurfaceManager
    /**
     * Created and subscribed to only once, guarded by the isInitialized check in initViews, so its
     * viewEvents stream is never subscribed twice.
     */
    private lateinit var activityViewModel: MainActivityViewModel

    private lateinit var selectChannelBtn: AppCompatToggleButton
    private lateinit var btnQuickSave: Button

    private lateinit var graphPrompt: TextView
    private lateinit var cursorInfoRoot: FrameLayout

    private lateinit var mainLifecycleObserver: MainLifecycleObserver
    /**
     * Nullable so onConfigurationChanged and onDestroy can release it; initViews and onResume
     * rebuild it when it is null.
     */
    private var popupManager: MainActivityPanels? = null
    private var tncDialog: AlertDialog? = null

    private lateinit var topMenuWrapperView: TopMenuWrapperView
    private lateinit var channelMenuWrapperView: ChannelMenuWrapperView
    private lateinit var scaleMenuWrapperView: ScaleMenuWrapperView

    // Placeholder views, and the views each menu treats as touches inside it
    private val placeholderViews = mutableListOf<View>()
    /**
     * Touches inside any of these views leave the top menu open; dispatchTouchEvent closes it on
     * an ACTION_DOWN outside all of them.
     */
    private val topMenuViews = mutableListOf<View>()
    private val channelMenuViews = mutableListOf<View>()
    private val scaleMenuViews = mutableListOf<View>()

    /**
     * Holds the USB load timeout timer; LoadLayoutCallback adds one only when the list is empty,
     * so it never holds more than one.
     */
    var timerTaskList = ArrayList<CountDownTimer>()
        private set
    /**
     * Keeps the viewEvents subscription made in observeViewModelEvents.
     */
    private val disposables = CompositeDisposable()

    private val viewModelProvider: ViewModelProvider by lazy { ViewModelProvider(this) }
    private val usbViewModel: UsbViewModel by lazy { viewModelProvider.get(UsbViewModel::class.java) }
    private val userSetViewModel: RecordViewModel by lazy { viewModelProvider.get(RecordViewModel::class.java) }

    /**
     * Shared by the top and channel sliding menus: opening either one unchecks the channel-select
     * toggle, which through its listener dismisses the channel popup.
     */
    private val slidingDrawerListener = object : SlidingWrapperView.OnSlidingDrawerListener {
        override fun onOpened(slidingWrapperView: SlidingWrapperView) {
            selectChannelBtn.isChecked = false
        }

        override fun onClosed(slidingWrapperView: SlidingWrapperView) {
        }
    }

    /**
     * Records which menu onSwitchMenu or onActivityResult switched to; onKeyDown uses End to tell
     * whether a back press should leave that menu or go to the default handling.
     */
    private var switchMenuType = SwitchMenuType.End
    /**
     * Gate for dispatchTouchEvent, set from onTouchableChanged.
     */
    private var touchEnabled = true
    /**
     * Limits the "state not complete" toast shown for blocked touches; built with a 2000 ms window
     * on the main thread.
     */
    private val uiDebouncer = ClickThrottle(2000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
    /**
     * Set to the blocking task type while touches are disabled and back to Other when enabled;
     * onPause reads it to decide on a restart.
     */
    private var touchableType = TouchableType.Other

    /**
     * Callback handed to the scale menu and acquisition managers. It carries touch blocking,
     * progress prompt text and menu switching back into this activity; the prompt and menu calls
     * go through runOnUiThread before touching views.
     */
    val userSetListener = object : UserSetListener {
        // Format resource for the progress prompt; while it is null, updatePrompt leaves the text
        // unchanged.
        private var promptResId: Int? = null
        // Counter that makes the trailing dots alternate on each update.
        private var currentDots = 0

        // Enabling always resets the type to Other whatever ableType says; disabling stores
        // ableType so onPause can abort and restart during AutoSet or SelfAdjust.
        override fun onTouchableChanged(enabled: Boolean, ableType: TouchableType) {
            touchableType = if (enabled) {
                TouchableType.Other
            } else {
                ableType
            }
            touchEnabled = enabled
        }

        // The counter is incremented before its parity test, so the first call yields "… " and the
        // second "……", alternating after that. With per = 40 the resource is formatted with "40%"
        // and that ending.
        private fun updatePrompt(per: Int) {
            val endString = "…" + if (++currentDots % 2 == 0) "…" else " "
            graphPrompt.text = baseContext.getString(promptResId ?: return, "$per%", endString)
        }

        // Progress may be reported from any thread, so the text update is posted through
        // runOnUiThread.
        override fun onProgress(per: Int) {
            runOnUiThread {
                updatePrompt(per)
            }
        }

        // promptResId must be stored before updatePrompt(0). Otherwise the first text
        // would use the previous id or be skipped.
        override fun onPromptChanged(show: Boolean, resId: Int?) {
            runOnUiThread {
                if (show) {
                    promptResId = resId
                    updatePrompt(0)
                    graphPrompt.visibility = View.VISIBLE
                } else {
                    graphPrompt.visibility = View.INVISIBLE
                }
            }
        }

        // Selecting tab -1 clears the tab highlight, so the tab row matches the closed drawer.
        override fun closeTopMenu() {
            runOnUiThread {
                topMenuWrapperView.close()
                topViewManager.selectTab(-1)
            }
        }

        // Closes the top menu first and then hands the path and type to TopViewManager. The stored
        // type is what lets a later back key press, in onKeyDown, return to End.
        override fun onSwitchMenu(filePath: String, type: SwitchMenuType) {
            closeTopMenu()
            topViewManager.switchMenu(filePath, type)
            switchMenuType = type
        }
    }

    /**
     * Size from the default display's metrics; here it is used only for the log lines in
     * initViews.
     */
    private fun getScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return Point().apply {
            x = displayMetrics.widthPixels
            y = displayMetrics.heightPixels
        }
    }

    /**
     * Sets up the whole screen in one pass, in an order the later steps rely on. The view model
     * must exist before the scale plates and top menu read it, and the menus must be built before
     * dispatchTouchEvent can use their view lists. registerForActivityResult is called here,
     * during onCreate, because the launcher must be registered before the activity is started.
     */
    private fun initViews() {
        setContentView(R.layout.activity_main)

        // The non-null assertion makes startup fail with an exception if external files storage
        // returns no directory.
        val absolutePath = baseContext.getExternalFilesDir(null)?.absolutePath
        UriFileUtils.init(applicationContext, absolutePath!!)

        val activityRoot = findViewById<ViewGroup>(R.id.main_activity_root)//获取根布局
        val llUsbLoadDialog =
            findViewById<LinearLayout>(R.id.ll_usb_load_dialog)

        // Screen size and dpi are only logged.
        val screenSize = getScreenSize(this)
        val xdpi = resources.displayMetrics.xdpi
        val ydpi = resources.displayMetrics.ydpi
        InstrContextLog.Trg.logd("ContentView: height:${screenSize.y}  width:${screenSize.x}")
        InstrContextLog.Trg.logd("ContentView: xdpi:$xdpi  ydpi:$ydpi")

        ////////////
        //初始化弹窗
        //////////
        if (popupManager == null) {
            // Same lazy creation as in onResume, so whichever runs first builds the panels.
            val fragmentManager = supportFragmentManager
            popupManager = MainActivityPanels(this, fragmentManager)
        }

        val surfaceView = findViewById<SurfaceView>(R.id.waveform_surfaceView)
        waveformSurfaceManager = WaveformSurfaceManager(this, surfaceView, this)

        // Guards both creating the view model and subscribing to its events, so a repeated call
        // cannot add a second subscription.
        if (!::activityViewModel.isInitialized) {
            activityViewModel = ViewModelProvider(this)
                .get(MainActivityViewModel::class.java)
            observeViewModelEvents()
        }

        cursorInfoRoot = findViewById(R.id.cursor_info_root)

        val cursorInfoVM = ViewModelProvider(this)
            .get(CursorInfoVM::class.java)

        val inflater = LayoutInflater.from(this)
        // Inflated with attachToRoot false and then added by hand below, after the cursor view
        // model is bound to it.
        val binding = DataBindingUtil.inflate<CursorInfoViewBinding>(
            inflater,
            R.layout.cursor_info_view,
            cursorInfoRoot,
            false
        ).apply {
            vm = cursorInfoVM
        }

        cursorInfoRoot.addView(binding.root)

        scaleMenuWrapperView = findViewById(R.id.scale_menu_wrapper)
        val scaleMenuBtn = findViewById<Button>(R.id.btn_scale)
        scaleMenuBtn.setOnClickListener(this::onScaleButtonClick)
        // Created without keeping a reference.
        ScaleMenuManager(
            this, this, activityRoot,
            scaleMenuWrapperView, userSetListener
        )
        // The scale wrapper and its opening button count as inside the scale menu, so tapping the
        // button does not close the menu before it opens.
        scaleMenuViews.add(scaleMenuWrapperView)
        scaleMenuViews.add(scaleMenuBtn)


        topMenuWrapperView = findViewById(R.id.top_menu_wrapper)
        topMenuWrapperView.setOnSlidingDrawerListener(slidingDrawerListener)
        val recyclerView = findViewById<RecyclerView>(R.id.top_tab_recycleview)
        topViewManager = TopViewManager(
            this, this, activityRoot,
            topMenuWrapperView, activityViewModel
        )
        // All of these top-bar views count as inside the top menu for the outside-tap check.
        topMenuViews.add(topMenuWrapperView)
        topMenuViews.add(recyclerView)
        val trgInfoView = findViewById<TopTrgInfoView>(R.id.tv_trg)
        topMenuViews.add(trgInfoView)
        val infoView = findViewById<AppCompatTextView>(R.id.tv_memory_and_sample_rate)
        topMenuViews.add(infoView)
        val saveButton = findViewById<Button>(R.id.btn_save_sample)
        topMenuViews.add(saveButton)


        channelMenuWrapperView = findViewById(R.id.channel_menu_wrapper)
        channelMenuWrapperView.setOnSlidingDrawerListener(slidingDrawerListener)
        channelsMenuManager =
            ChannelsMenuManager(this, this, activityRoot, channelMenuWrapperView)
        // Besides the wrapper, every channel menu button counts as inside, taken from
        // channelsMenuManager.channelMenuButton.
        channelMenuViews.add(channelMenuWrapperView)
        val viewList = channelsMenuManager.channelMenuButton
        channelMenuViews.addAll(viewList)

        // Needs activityViewModel, because the plates take their first contents and their later
        // updates from it.
        bindScalePlates()

        val chScalePlateList =
            listOf(channelScalePlate1, channelScalePlate2, channelScalePlate3, channelScalePlate4)
        val topTabZoom: CheckBox = findViewById(R.id.top_tab_zoom)
        // setCompoundDrawables draws a drawable only within its bounds, so the bounds are set to
        // the drawable's own minimum size first.
        val drawable = resources.getDrawable(R.drawable.top_menu_item_select_bg)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        topTabZoom.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onZoomCheckChanged(
                topTabZoom,
                drawable,
                chScalePlateList,
                buttonView,
                isChecked
            )
        }

        // observeForever is not tied to the lifecycle. The zoom tab is checked for every mode
        // other than Normal, and a change of isChecked runs onZoomCheckChanged only when the
        // checked state actually changes.
        activityViewModel.graphMode.observeForever {
            syncZoomCheckBox(topTabZoom, this, it)
        }

        //初始化通道选择界面
        val root = ChannelSelectView2(this)
        // The channel select view is added directly to the root and starts hidden.
        activityRoot.addView(root)
        channelSelectPopupManager = ChannelSelectPopupManager(root, activityViewModel)
        channelSelectPopupManager.dismiss()

        selectChannelBtn = findViewById(R.id.btn_selected)
        val btnChannelDrawable = resources.getDrawable(R.drawable.btn_channel)
        val x55 = resources.getDimensionPixelSize(R.dimen.x55)
        val y31 = resources.getDimensionPixelSize(R.dimen.y31)
        // The icon is sized to the x55 by y31 dimension resources so it fits above the button
        // text.
        btnChannelDrawable.setBounds(0, 0, x55, y31)
        selectChannelBtn.setCompoundDrawables(null, btnChannelDrawable, null, null)
        // Checking shows the channel popup and unchecking hides it; see onChannelSelectToggled for
        // the empty-list case.
        selectChannelBtn.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onChannelSelectToggled(
                this,
                buttonView,
                isChecked
            )
        }


        // For these three app names a record button and its popup are added, and btnQuickSave is
        // assigned and wired. The field is not assigned for any other name.
        if (RuntimeConfig.appName == RuntimeConfig.TYPE.cnlaunch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopea.name || RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopeaBlue.name) {
            val recordButtonView = RecordButtonView(this, this)
            activityRoot.addView(recordButtonView)
            recordPopupManager = RecordPopupManager(recordButtonView).apply { dismiss() }

            btnQuickSave = findViewById(R.id.btn_quick_save)
            btnQuickSave.setOnClickListener(this::onQuickSaveClick)
        }


        //rightLayout  bottomLayout 的展开与收起
        val rightLayout = findViewById<View>(R.id.rightLayout)
        // Tapping the surrounding frame flips the checkbox, and the checkbox listener hides the
        // right layout while it is checked.
        val rightLayoutButton = findViewById<CheckBox>(R.id.rightLayout_btn)
        findViewById<FrameLayout>(R.id.rightLayout_btn_fl).setOnClickListener { toggleRightCheckBox(rightLayoutButton, it) }
        rightLayoutButton.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            hideViewOnChecked(
                rightLayout,
                buttonView,
                isChecked
            )
        }

        // Same pattern for the bottom layout: its frame flips the checkbox, and the checked state
        // hides the layout.
        val bottomLayout = findViewById<View>(R.id.bottomLayout)
        val bottomLayoutBtn = findViewById<CheckBox>(R.id.bottomLayout_btn)
        findViewById<FrameLayout>(R.id.bottomLayout_btn_fl).setOnClickListener { toggleBottomCheckBox(bottomLayoutBtn, it) }
        bottomLayoutBtn.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            hideBottomViewOnChecked(
                bottomLayout,
                buttonView,
                isChecked
            )
        }

        // Tells the waveform surface manager the activity is in its Create state; onPause,
        // onResume and onStop send the later states.
        waveformSurfaceManager.updateLifecycle(WaveformSurfaceManager.LifecycleState.Create)

        // Built once; LoadLayoutCallback.onTncMode shows it when the device reports TNC mode.
        if (tncDialog == null) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("该设备处于USBTNC模式下，请切换后使用")
            builder.setPositiveButton("确认", null)
            tncDialog = builder.create()
        }

        // The load dialog starts in whatever state the layout declares; this callback and the USB
        // observers below show and hide it.
        val loadLayoutCallback = LoadLayoutCallback(this, llUsbLoadDialog)
        // The trailing lambda shows each message as a toast on the UI thread.
        mainLifecycleObserver = MainLifecycleObserver(this, this, loadLayoutCallback) {
            runOnUiThread {
                showToast(this, it)
            }
        }
        lifecycle.addObserver(mainLifecycleObserver)

        // Inflated without a parent and placed at fixed pixel offsets 200 and 150 on the root,
        // hidden until onPromptChanged shows it.
        graphPrompt = inflater.inflate(R.layout.graph_prompt, null) as TextView
        graphPrompt.x = 200F
        graphPrompt.y = 150F
        activityRoot.addView(graphPrompt)
        graphPrompt.visibility = View.INVISIBLE

        // Both are created without keeping a reference.
        MeasureBoxView(this, this, activityRoot)
        OverlayPanel(this, this, activityRoot)

        // The nullable-receiver equals returns false when the extra is absent, so only an explicit
        // "Demo" enters demo mode.
        val mode: String? = intent.getStringExtra("Mode")
        if (mode.equals("Demo")) {
            DeviceScope.enterDemoMode(this)
        }
        val topBackBtn = findViewById<Button>(R.id.top_back_btn)
        // The back button is hidden for the same three app names that get the record button, and
        // shown for every other name.
        if (RuntimeConfig.appName == RuntimeConfig.TYPE.cnlaunch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopea.name || RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopeaBlue.name) {
            topBackBtn.visibility = View.GONE
        } else {
            topBackBtn.visibility = View.VISIBLE
        }
        val typedValue = TypedValue()
        // The back icon comes from the theme attribute ic_back, so each theme can supply its own
        // drawable; its bounds are set to x64 by y35.
        theme.resolveAttribute(R.attr.ic_back, typedValue, true)
        val backDrawable = resources.getDrawable(typedValue.resourceId)
        val x64 = resources.getDimensionPixelSize(R.dimen.x64)
        val y35 = resources.getDimensionPixelSize(R.dimen.y35)
        backDrawable.setBounds(0, 0, x64, y35)
        topBackBtn.setCompoundDrawables(null, backDrawable, null, null)
        topBackBtn.setOnClickListener { onBackButtonClick(it) }

        // The load dialog is hidden only when both isAttached and isPermissionResult are true.
        // Each observer checks the other's current value, so whichever becomes true second
        // triggers the hide.
        usbViewModel.isAttached.observeForever {
            hideLoadLayoutOnAttached(this, llUsbLoadDialog, it)
        }
        usbViewModel.isPermissionResult.observeForever {
            hideLoadLayoutOnPermission(this, llUsbLoadDialog, it)
        }


        val btnAuto = findViewById<Button>(R.id.btn_auto)
        val btnStatus = findViewById<Button>(R.id.btn_status)
        val btnSingle = findViewById<Button>(R.id.btn_single)
        val btnSaveSample = findViewById<Button>(R.id.btn_save_sample)
        // This local shadows the field of the same name and is looked up for every app name, so
        // applyRecordingState always gets a button.
        val btnQuickSave = findViewById<Button>(R.id.btn_quick_save)
        val btnSwitch = findViewById<Button>(R.id.top_ch_slipdown_btn)
        val tvMemoryAndSampleRate = findViewById<AppCompatTextView>(R.id.tv_memory_and_sample_rate)
        val tvTrg = findViewById<TopTrgInfoView>(R.id.tv_trg)
        // The save-sample button opens the waveform panel the same way as quick save.
        btnSaveSample.setOnClickListener(this::onQuickSaveClick)
        // Created without keeping a reference.
        AcquisitionControlManager(this, userSetListener, btnAuto, btnStatus, btnSingle)
        // Observed with the activity as lifecycle owner, unlike the observeForever calls above.
        userSetViewModel.recording.observe(this) { recording ->
            applyRecordingState(
                btnAuto, btnStatus, btnSingle, btnSaveSample, btnQuickSave,
                btnSwitch, tvMemoryAndSampleRate, tvTrg, this,
                recording
            )
        }

        // A launch with isHelp true checks the help tab, which runs that checkbox's own listener.
        val isHelp = intent.getBooleanExtra("isHelp", false)
        if (isHelp) {
            val topTabHelp = findViewById<CheckBox>(R.id.top_tab_help)
            topTabHelp.isChecked = true
        }

        val activityLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                onStorageResult(result)
            }
        // UriFileUtils keeps this launcher for its delete requests; the outcome is reported back
        // through onStorageResult.
        UriFileUtils.deleteRequestLauncher = activityLauncher
    }

    /**
     * RESULT_OK passes false to handleDeleteResult and every other result passes true.
     */
    private fun onStorageResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            UriFileUtils.handleDeleteResult(false)
        } else {
            UriFileUtils.handleDeleteResult(true)
        }
    }

    /**
     * The lifecycle observer is stopped by hand before finishing the activity.
     */
    private fun onBackButtonClick(view: View?) {
        mainLifecycleObserver.onStop()
        finish()
    }

    /**
     * Emits a show event on viewEvents; dispatchViewEvent routes it to showWaveformPanel.
     */
    private fun onQuickSaveClick(view: View?) {
        activityViewModel.viewEvents.onNext(TextInputEvent.WaveformPanelEvent(true))
    }

    /**
     * Cancels the only timer the list can hold, the one at index 0, then empties the list so
     * onCommand can start a new one. Does nothing when the list is empty.
     */
    private fun cancelCountDownTimers() {
        if (timerTaskList.size > 0) {
            val countDownTimer = timerTaskList[0]
            countDownTimer.cancel()
            timerTaskList.clear()
            Log.e("测试", "Timer  销毁")
        }
    }

    /**
     * USB callback that drives the loading overlay. Showing and hiding apply only in Real work
     * mode and for five listed app names; in every other case the overlay is left as it is. View
     * changes go through activity.runOnUiThread.
     */
    class LoadLayoutCallback(val activity: MainActivity, val llUsbLoadDialog: LinearLayout) :
        UsbCallback {
        /**
         * Public so the timeout timer can hide the overlay when its wait ends.
         */
        fun hideLayoutIfReal() {
            when (RuntimeConfig.workMode) {
                RuntimeConfig.WorkMode.Real -> {
                    if (RuntimeConfig.appName in setOf(
                            RuntimeConfig.TYPE.thinkcar.name,
                            RuntimeConfig.TYPE.owon.name,
                            RuntimeConfig.TYPE.bosch.name,
                            RuntimeConfig.TYPE.auteltech.name,
                            RuntimeConfig.TYPE.carscope.name

                        )
                    ) {
                        activity.runOnUiThread {
                            hideLayout(llUsbLoadDialog)
                        }
                    }
                }
                else -> {
                }
            }
        }

        /**
         * A connection attempt shows the overlay; onCommand is what starts the timeout.
         */
        override fun onConnecting() {
            showLayoutIfReal()
        }

        private fun showLayoutIfReal() {
            when (RuntimeConfig.workMode) {
                RuntimeConfig.WorkMode.Real -> {
                    if (RuntimeConfig.appName in setOf(
                            RuntimeConfig.TYPE.thinkcar.name,
                            RuntimeConfig.TYPE.owon.name,
                            RuntimeConfig.TYPE.bosch.name,
                            RuntimeConfig.TYPE.auteltech.name,
                            RuntimeConfig.TYPE.carscope.name

                        )
                    ) {
                        activity.runOnUiThread {
                            showLayout(llUsbLoadDialog)
                        }
                    }
                }
                else -> {
                }
            }
        }

        private fun hideLayout(llUsbLoadDialog: LinearLayout) {
            llUsbLoadDialog.visibility = View.GONE
        }

        private fun showLayout(llUsbLoadDialog: LinearLayout) {
            llUsbLoadDialog.visibility = View.VISIBLE
        }

        /**
         * TNC mode ends the wait: the overlay is hidden, the timeout cancelled, and the dialog
         * shown unless it is already visible. A null dialog makes the comparison false, so nothing
         * is shown.
         */
        override fun onTncMode() {
            hideLayoutIfReal()
            activity.cancelCountDownTimers()
            if (activity.tncDialog?.isShowing == false) {
                activity.tncDialog?.show()
            }
        }

        /**
         * Only COMMAND_CONNECT starts or restarts the timeout; any other action only logs. With a
         * timer running, a connect cancels and clears it, and the recursive call then sees an
         * empty list and starts a fresh 22 s timer.
         */
        override fun onCommand(action: Int) {
            if (activity.timerTaskList.size != 0) {
                Log.e("测试", "Timer  cancel$action")
                if (action == MainLifecycleObserver.COMMAND_CONNECT) {
                    activity.cancelCountDownTimers()
                    onCommand(action)
                }
            } else {
                Log.e("测试", "Timer  Add$action  ")
                if (action == MainLifecycleObserver.COMMAND_CONNECT) {
                    val countDownTimer = LoadTimeoutTimer(this, activity)
                    activity.timerTaskList.add(countDownTimer)
                    activity.timerTaskList[0].start()
                }
            }
        }

        /**
         * Counts 22 000 ms in 1000 ms steps with no tick work; onFinish then waits another 1000 ms
         * before hiding, about 23 s after start.
         */
        class LoadTimeoutTimer(
            private val callback: LoadLayoutCallback,
            private val activity: MainActivity
        ) : CountDownTimer(1000 * 22, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // The hide is posted with a further 1000 ms delay on a Handler bound to the
                // current thread's looper.
                Handler().postDelayed(
                    { hideLayoutAfterTimeout(callback, activity) }, 1000
                )
            }

            companion object {
                private fun hideLayoutAfterTimeout(
                    callback: LoadLayoutCallback,
                    activity: MainActivity
                ) {
                    // Cancelling also clears timerTaskList, so the next connect can start a new
                    // timer.
                    callback.hideLayoutIfReal()
                    activity.cancelCountDownTimers()
                    Log.e("测试", "执行了===等待30秒无论什么状态都关闭弹窗")
                }
            }
        }
    }

    /**
     * The mirror of hideLoadLayoutOnAttached for isPermissionResult. It also needs isAttached to be
     * true already, and it applies only in Real mode for the listed app names.
     */
    private fun hideLoadLayoutOnPermission(
        activity: MainActivity,
        llUsbLoadDialog: LinearLayout,
        granted: Boolean?
    ) {
        // A null or false permission result leaves the overlay alone.
        if (granted != true) {
            return
        }
        if (usbViewModel.isAttached.value != true) {
            return
        }

        when (RuntimeConfig.workMode) {
            RuntimeConfig.WorkMode.Real -> {
                if (RuntimeConfig.appName in setOf(
                        RuntimeConfig.TYPE.thinkcar.name,
                        RuntimeConfig.TYPE.owon.name,
                        RuntimeConfig.TYPE.bosch.name,
                        RuntimeConfig.TYPE.auteltech.name,
                        RuntimeConfig.TYPE.carscope.name
                    )
                ) {
                    // The hide waits about 1000 ms; see postHideLoadLayoutOnPermission.
                    activity.runOnUiThread {
                        activity.postHideLoadLayoutOnPermission(llUsbLoadDialog)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Handler() binds to the looper of the calling thread, which is the main thread because this
     * runs inside runOnUiThread.
     */
    private fun postHideLoadLayoutOnPermission(llUsbLoadDialog: LinearLayout) {
        Handler().postDelayed(
            { hideLoadLayoutAndCancelOnPermission(llUsbLoadDialog) },
            1000
        )
    }

    /**
     * Hiding also cancels the timeout, since the wait it guards is over.
     */
    private fun hideLoadLayoutAndCancelOnPermission(layout: LinearLayout) {
        layout.visibility = View.GONE
        cancelCountDownTimers()
        Log.e("测试", "isAttached和isPermissionResult都为true")
    }

    private fun hideLoadLayoutOnAttached(
        activity: MainActivity,
        llUsbLoadDialog: LinearLayout,
        attached: Boolean?
    ) {
        // A null or false attach value leaves the overlay alone.
        if (attached != true) {
            return
        }
        // Permission must already be granted; if it arrives later, hideLoadLayoutOnPermission does
        // the hide.
        if (usbViewModel.isPermissionResult.value != true) {
            return
        }

        when (RuntimeConfig.workMode) {
            RuntimeConfig.WorkMode.Real -> {
                if (RuntimeConfig.appName in setOf(
                        RuntimeConfig.TYPE.thinkcar.name,
                        RuntimeConfig.TYPE.owon.name,
                        RuntimeConfig.TYPE.bosch.name,
                        RuntimeConfig.TYPE.auteltech.name,
                        RuntimeConfig.TYPE.carscope.name
                    )
                ) {
                    // Same delayed hide as the permission path: about 1000 ms on the main thread.
                    activity.runOnUiThread {
                        activity.postHideLoadLayout(llUsbLoadDialog)
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun postHideLoadLayout(llUsbLoadDialog: LinearLayout) {
        Handler().postDelayed(
            { hideLoadLayoutAndCancel(llUsbLoadDialog) },
            1000
        )
    }

    /**
     * Hiding also cancels the timeout so it cannot fire later.
     */
    private fun hideLoadLayoutAndCancel(layout: LinearLayout) {
        layout.visibility = View.GONE
        cancelCountDownTimers()
        Log.e("测试", "isAttached和isPermissionResult都为true")
    }


    /**
     * Opens the scale menu unless the selected channel is a math channel; with a main channel
     * selected, its volts/div row steps that channel. With a math channel, the click does nothing.
     */
    private fun onScaleButtonClick(view: View?) {
        val channel = activityViewModel.selectedChannel.get()
        // A null selection is treated as not math, so the menu also opens when no channel is
        // selected.
        if (channel == null || !channel.isMathChannel()) {
            scaleMenuWrapperView.open()
            return
        }
    }

    /**
     * Hides the acquisition and save controls and disables the top info views while recording, and
     * restores them otherwise. Starting a recording also dismisses the record popup and moves
     * Navigation (zoom) mode back to Normal.
     */
    private fun applyRecordingState(
        btnAuto: Button,
        btnStatus: Button,
        btnSingle: Button,
        btnSaveSample: Button,
        btnQuickSave: Button,
        btnSwitch: Button,
        memoryAndSample: AppCompatTextView,
        trgInfoView: TopTrgInfoView,
        activity: MainActivity,
        recording: Boolean
    ) {
        if (!recording) {
            btnAuto.visibility = View.VISIBLE
            btnStatus.visibility = View.VISIBLE
            btnSingle.visibility = View.VISIBLE
            btnSaveSample.visibility = View.VISIBLE
            btnQuickSave.visibility = View.VISIBLE
            btnSwitch.visibility = View.VISIBLE
            memoryAndSample.isEnabled = true
            trgInfoView.isEnabled = true
        } else {
            btnAuto.visibility = View.GONE
            btnStatus.visibility = View.GONE
            btnSingle.visibility = View.GONE
            btnSaveSample.visibility = View.GONE
            btnQuickSave.visibility = View.GONE
            btnSwitch.visibility = View.GONE
            memoryAndSample.isEnabled = false
            trgInfoView.isEnabled = false
            recordPopupManager?.dismiss()
            // Setting Normal also unchecks the zoom tab through the graphMode observer registered
            // in initViews.
            if (activityViewModel.graphMode.value == GraphMode.Navigation) {
                activityViewModel.graphMode.setValue(GraphMode.Normal)
            }
        }
    }

    /**
     * Checked means collapsed: the right layout is GONE while its checkbox is checked.
     */
    private fun hideViewOnChecked(view: View, buttonView: CompoundButton, isChecked: Boolean) {
        view.visibility = if (isChecked) View.GONE else View.VISIBLE
    }

    /**
     * Flipping isChecked runs the checkbox listener, which does the actual hiding.
     */
    private fun toggleRightCheckBox(rightLayoutButton: CheckBox, view: View) {
        rightLayoutButton.isChecked = !rightLayoutButton.isChecked
    }

    /**
     * Same rule for the bottom layout: checked means GONE.
     */
    private fun hideBottomViewOnChecked(
        bottomView: View,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        bottomView.visibility = if (isChecked) View.GONE else View.VISIBLE
    }


    private fun toggleBottomCheckBox(bottomLayoutButton: CheckBox, view: View) {
        bottomLayoutButton.isChecked = !bottomLayoutButton.isChecked
    }

    /**
     * Checking switches to Navigation mode, underlines the tab with the bounded drawable, bolds
     * its text and enlarges the four channel plates' text. Unchecking restores Normal mode and the
     * normal sizes.
     */
    private fun onZoomCheckChanged(
        topTabZoom: CheckBox,
        drawable: Drawable,
        chScalePlateList: List<ScalePlateView>,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        if (isChecked) {
            // When zoom is restricted and canZoom is false, the method returns early, leaving
            // graphMode and the tab's look unchanged.
            if (activityViewModel.isZoomRestricted()) {
                if (!activityViewModel.canZoom()) {
                    return
                }
            }
            activityViewModel.graphMode.setValue(GraphMode.Navigation)

            topTabZoom.setCompoundDrawables(null, null, null, drawable)
            topTabZoom.paint.isFakeBoldText = true
            chScalePlateList.forEach {
                it.setTextSize(resources.getDimension(R.dimen.scale_plate_text_zoom_size))
            }
        } else {
            activityViewModel.graphMode.setValue(GraphMode.Normal)
            topTabZoom.setCompoundDrawables(null, null, null, null)
            topTabZoom.paint.isFakeBoldText = false
            chScalePlateList.forEach {
                it.setTextSize(resources.getDimension(R.dimen.scale_plate_text_size))
            }
        }
    }

    /**
     * Any mode other than Normal counts as zoomed. The placeholders and the cursor margin are
     * refreshed on every mode change.
     */
    private fun syncZoomCheckBox(checkBox: CheckBox, activity: MainActivity, mode: GraphMode) {
        checkBox.isChecked = mode != GraphMode.Normal
        activity.updatePlaceholderVisibility()
    }

    /**
     * With a null or empty channel list, the toggle unchecks itself and the popup stays hidden, so
     * the popup never opens with no channels to choose from.
     */
    private fun onChannelSelectToggled(
        activity: MainActivity,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        if (isChecked) {
            val isEmpty = activityViewModel.channelList.get()?.isEmpty()
            // isEmpty is null when the list is null, so != false treats null and empty alike.
            if (isEmpty != false) {
                selectChannelBtn.isChecked = false
                channelSelectPopupManager.dismiss()
            } else {
                channelSelectPopupManager.show()
            }
        } else {
            channelSelectPopupManager.dismiss()
        }
    }

    private fun observeViewModelEvents() {
        // With no scheduler given, dispatchViewEvent runs on whichever thread emits the event.
        disposables.add(activityViewModel.viewEvents.subscribe {
            dispatchViewEvent(this, it)
        })
    }

    /**
     * Each panel event maps its show flag to the matching show or dismiss call. Every call goes
     * through a safe call, so an event that arrives while the panels are null does nothing.
     */
    private fun dispatchViewEvent(activity: MainActivity, event: TextInputEvent) {
        val panels = activity.popupManager
        when (event) {
            is TextInputEvent.SizedPanelEvent -> {
                if (event.show) panels?.showSizedPanel(event.value) else panels?.dismissSizedPanel()
            }
            is TextInputEvent.DisplayPanelEvent -> {
                if (event.show) panels?.showDisplayPanel(event.value) else panels?.dismissDisplayPanel()
            }
            is TextInputEvent.MeasurePanelEvent -> {
                if (event.show) panels?.showMeasurePanel() else panels?.dismissMeasurePanel()
            }
            is TextInputEvent.MeasureResultEvent -> {
                if (event.show) panels?.showMeasureResult() else panels?.dismissMeasureResult()
            }
            is TextInputEvent.ConfigPanelEvent -> {
                if (event.show) panels?.showConfigPanel(event.value) else panels?.dismissAcqConfig()
            }
            is TextInputEvent.ShowTextInputEvent -> {
                if (event.show) panels?.showTopBar(event.value) else panels?.dismissTopBar()
            }
            is TextInputEvent.PhaseScaleEvent -> {
                if (event.show) panels?.showPhaseScale() else panels?.dismissPhaseScale()
            }
            is TextInputEvent.WebPanelEvent -> {
                if (event.show) panels?.showWebPanel(event.value) else panels?.dismissWebPanel()
            }
            is TextInputEvent.AutomotivePanelEvent -> {
                if (event.show) panels?.showAutomotivePanel(event.value) else panels?.dismissAutomotivePanel()
            }
            is TextInputEvent.RecordPlaybackEvent -> {
                if (event.show) panels?.showRecordPlayback(event.value, event.saveMode) else panels?.dismissRecordPanel()
            }
            is TextInputEvent.RecordPopupEvent -> {
                // The show flag is ignored; the popup exists only for the three app names that
                // create a record button.
                recordPopupManager?.show()
            }
            is TextInputEvent.WaveformPanelEvent -> {
                if (event.show)
                    panels?.showWaveformPanel()
                else
                    panels?.dismissWaveformPanel()
            }
            is TextInputEvent.FileListEvent -> {
                if (event.show) panels?.showFileList(event.value) else panels?.dismissFileList()
            }
            is TextInputEvent.FileSelectionEvent -> {
                if (event.show) panels?.showFileSelection(event.value) else panels?.dismissFileSelection()
            }
            is TextInputEvent.FileInfoEvent -> {
                if (event.show) panels?.showFileInfo(event.value) else panels?.dismissFileInfo()
            }
            is TextInputEvent.FileSelectorEvent -> {
                if (event.show) panels?.showFileSelector() else panels?.dismissFileSelector()
            }
            // shown by OverlayPanel
            is TextInputEvent.ShowLoadingEvent -> {}
        }
    }

    /**
     * Each plate takes the current contents right away and then follows later updates; the update
     * callbacks go through runOnUiThread so setScalePlateContents runs on the main thread. The
     * four placeholders start with whatever visibility the layout gives them, until
     * updatePlaceholderVisibility runs.
     */
    private fun bindScalePlates() {
        // A null value from get() leaves the plate with its layout defaults until the first update
        // arrives.
        channelScalePlate1 = findViewById<ScalePlateView>(R.id.channel_scale_plate1).apply {
            activityViewModel.channel1ScopePlateList.get()?.let {
                setScalePlateContents(it)
            }
        }
        channelScalePlate2 = findViewById<ScalePlateView>(R.id.channel_scale_plate2).apply {
            activityViewModel.channel2ScopePlateList.get()?.let { setScalePlateContents(it) }
        }
        channelScalePlate3 = findViewById<ScalePlateView>(R.id.channel_scale_plate3).apply {
            activityViewModel.channel3ScopePlateList.get()?.let { setScalePlateContents(it) }
        }
        channelScalePlate4 = findViewById<ScalePlateView>(R.id.channel_scale_plate4).apply {
            activityViewModel.channel4ScopePlateList.get()?.let { setScalePlateContents(it) }
        }
        horizontalScalePlate1 = findViewById<ScalePlateView>(R.id.horizontal_plate).apply {
            activityViewModel.timeScopePlateList.get()?.let { setScalePlateContents(it) }
        }

        placeholderViews.add(findViewById(R.id.placeholder1))
        placeholderViews.add(findViewById(R.id.placeholder2))
        placeholderViews.add(findViewById(R.id.placeholder3))
        placeholderViews.add(findViewById(R.id.placeholder4))

        activityViewModel.channel1ScopePlateList.observe { contents ->
            runOnUiThread {
                channelScalePlate1.setScalePlateContents(contents)
            }
        }
        activityViewModel.channel2ScopePlateList.observe { contents ->
            runOnUiThread {
                channelScalePlate2.setScalePlateContents(contents)
            }
        }
        activityViewModel.channel3ScopePlateList.observe { contents ->
            runOnUiThread {
                channelScalePlate3.setScalePlateContents(contents)
            }
        }
        activityViewModel.channel4ScopePlateList.observe { contents ->
            runOnUiThread {
                channelScalePlate4.setScalePlateContents(contents)
            }
        }
        activityViewModel.timeScopePlateList.observe { contents ->
            runOnUiThread {
                horizontalScalePlate1.setScalePlateContents(contents)
            }
        }

        // Ties each channel type to the root view of its scale plate, so channelList decides which
        // plates are laid out.
        val chViewList = listOf(
            ChannelType.CH1 to findViewById<View>(R.id.channel_scale_plate_root1),
            ChannelType.CH2 to findViewById<View>(R.id.channel_scale_plate_root2),
            ChannelType.CH3 to findViewById<View>(R.id.channel_scale_plate_root3),
            ChannelType.CH4 to findViewById<View>(R.id.channel_scale_plate_root4)
        )

        activityViewModel.channelList.observe { channelList ->
            applyChannelVisibility(chViewList, channelList)
        }

        //视图显示
        val channelList = activityViewModel.channelList.get() ?: emptyList()
        // Applied once right away from the current value, and treated as an empty list if it is
        // null, so all four roots start GONE until a list arrives.
        applyChannelVisibility(chViewList, channelList)
    }

    /**
     * Each change is posted to the view's message queue, so it runs after the current layout pass.
     * Example: with channels [CH1, CH3], roots 1 and 3 become VISIBLE and roots 2 and 4 GONE.
     */
    private fun applyChannelVisibility(
        viewList: List<Pair<ChannelType, View>>,
        channelList: List<ChannelType>
    ) {
        for ((channel, view) in viewList) {
            view.post {
                setChannelViewVisibility(view, channelList, channel)
            }
        }
    }

    private fun setChannelViewVisibility(
        view: View,
        channelList: List<ChannelType>,
        channel: ChannelType
    ) {
        view.visibility = if (channelList.contains(channel)) View.VISIBLE else View.GONE
    }

    /**
     * Called only from the graphMode observer registered in onDestroy.
     */
    private fun onGraphModeChanged(activity: MainActivity, mode: GraphMode) {
        activity.updatePlaceholderVisibility()
    }

    /**
     * Placeholders are GONE in Normal mode and VISIBLE in every other mode, and the cursor info
     * margin follows the same test.
     */
    private fun updatePlaceholderVisibility() {
        val visible = if (activityViewModel.graphMode.value == GraphMode.Normal)
            View.GONE else View.VISIBLE
        for (placeholder in placeholderViews)
            placeholder.visibility = visible
        updateCursorInfoMargin()
    }

    private fun updateCursorInfoMargin() {
        val lp =
            cursorInfoRoot.layoutParams as ConstraintLayout.LayoutParams
        // Layout margins are in pixels: 55 in Normal mode and 275 otherwise, leaving room for the
        // placeholders.
        lp.topMargin = if (activityViewModel.graphMode.value == GraphMode.Normal) 55 else 275
        cursorInfoRoot.layoutParams = lp
    }

    /**
     * Starts the launcher activity with CLEAR_TOP and then kills this process, so the next screen
     * comes up in a fresh process. If the package has no launch intent, startActivity receives
     * null.
     */
    private fun restartApp() {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(launchIntent)
        Process.killProcess(Process.myPid())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar colour is set before super.onCreate.
        window.statusBarColor = resources.getColor(R.color.black)

        super.onCreate(savedInstanceState)

        // Keeps the screen on for as long as this window is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        initViews()
    }

    /**
     * Leaving the screen during AutoSet or SelfAdjust aborts the running task and restarts the
     * app. Save, Upgrade and Other only pause the surface.
     */
    override fun onPause() {
        println("MainActivity onPause()")
        super.onPause()
        waveformSurfaceManager.updateLifecycle(WaveformSurfaceManager.LifecycleState.Pause)

        InstrContextLog.Trg.logd("factory:$touchableType")
        when (touchableType) {
            TouchableType.SelfAdjust, TouchableType.AutoSet -> {
                activityViewModel.abortTask()
                restartApp()
            }
            else -> {
            }
        }
    }

    /**
     * The visible frame is only logged.
     */
    override fun onResume() {
        super.onResume()
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        println("MainActivity onResume() $rect")

        waveformSurfaceManager.updateLifecycle(WaveformSurfaceManager.LifecycleState.Resume)

        // Recreates the panels if they were released, using the same lazy rule as initViews.
        if (popupManager == null) {
            val fragmentManager = supportFragmentManager
            popupManager = MainActivityPanels(this, fragmentManager)
        }
    }


    override fun onStop() {
        println("MainActivity onStop()")
        super.onStop()
        waveformSurfaceManager.updateLifecycle(WaveformSurfaceManager.LifecycleState.Stop)
    }

    /**
     * Releases the surface and the panels, then kills its own process and exits, so the next
     * launch starts a fresh process.
     */
    override fun onDestroy() {
        println("MainActivity onDestroy()")
        waveformSurfaceManager.release()
        activityViewModel.graphMode.observeForever {
            onGraphModeChanged(this, it)
        }
        popupManager?.releaseAll()
        popupManager = null

        Process.killProcess(Process.myPid())
        System.exit(0)

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Only the first back key event is handled, not auto-repeats. In End state the default
        // back handling runs; otherwise the switched menu is left with an empty path, the state
        // resets to End, the observer is told, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) {
            if (switchMenuType == SwitchMenuType.End)
                return super.onKeyDown(keyCode, event)
            topViewManager.switchMenu("", SwitchMenuType.End)
            switchMenuType = SwitchMenuType.End
            mainLifecycleObserver.onMenuExit()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Blocked touches return false for every event, so no view receives them and at most one toast
     * appears per throttle window. When touches are allowed, an ACTION_DOWN outside an open menu's
     * registered views closes that menu, and the event is still dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // 触摸被禁用时只提示状态未完成，不响应手势事件
        if (!touchEnabled) {
            uiDebouncer.throttle {
                topMenuWrapperView.post {
                    showToast(
                        this,
                        getString(R.string.common_state_not_complete)
                    )
                }

            }
            return false
        }

        // Only ACTION_DOWN is tested, so a gesture that starts inside a menu keeps it open even if
        // it moves outside.
        if (ev?.action == MotionEvent.ACTION_DOWN) {

            // rawX and rawY are screen coordinates, so this hit test relies on viewRect giving
            // rectangles in the same screen space.
            if (topMenuWrapperView.isOpened()) {
                val inside = topMenuViews.any {
                    val rect = it.viewRect()
                    rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                }
                if (!inside) {
                    topMenuWrapperView.close()
                    topViewManager.selectTab(-1)
                }
            }

            // Channel menu: outside means outside the wrapper and every channel menu button.
            if (channelMenuWrapperView.isOpened()) {
                val inside = channelMenuViews.any {
                    val rect = it.viewRect()
                    rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                }
                if (!inside) {
                    channelMenuWrapperView.close()
                }
            }

            // Scale menu: outside means outside both the wrapper and the scale button.
            if (scaleMenuWrapperView.isOpened()) {
                val inside = scaleMenuViews.any {
                    val rect = it.viewRect()
                    rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                }
                if (!inside) {
                    scaleMenuWrapperView.close()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Any configuration change delivered to this method releases the panels, stops the lifecycle
     * observer and restarts the process instead of updating the views in place.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        println("MainActivity onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
        popupManager?.releaseAll()
        popupManager = null
        mainLifecycleObserver.onStop()
        restartApp()
    }

    /**
     * Other means touches are allowed. The rest name the task that has touches blocked, and only
     * AutoSet and SelfAdjust trigger a restart in onPause.
     */
    enum class TouchableType {
        AutoSet, SelfAdjust, Save, Upgrade, Other
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without a data URI are ignored silently.
        if (resultCode != Activity.RESULT_OK) return
        val uri: Uri = data?.data ?: return
        var filePath = UriPathUtils.getPath(this, uri)
        // This is a substring test on the resolved path, so any path containing the extension
        // passes; other paths get the wrong-file toast.
        if (!filePath.contains(RuntimeConfig.fileExtension)) {
            showToast(this, getString(R.string.save_select_right_file))
            return
        }
        // readUTF reads a two-byte length and then that many bytes of modified UTF-8 from the
        // start of the file, so only a file that starts with a UTF-encoded "LAUNCH" is accepted.
        val file = RandomAccessFile(filePath, "r")
        // A RIFF .wav or an empty file has no "LAUNCH" tag: readUTF runs past its end.
        val tag = try { file.readUTF() } catch (e: IOException) { "" }
        if (tag == "LAUNCH") {
            file.close()

            // A matching file opens the Start menu for that path, the same steps as onSwitchMenu,
            // and the stored type lets back return to End.
            userSetListener.closeTopMenu()
            val target = SwitchMenuType.Start
            topViewManager.switchMenu(filePath, target)
            switchMenuType = target
        } else {
            file.close()
            showToast(this, getString(R.string.save_select_right_file))
        }
    }
}
