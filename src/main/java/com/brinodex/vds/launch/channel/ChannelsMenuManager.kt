/*
 * Builds and drives a side menu of channel, math, reference and serial-bus pages inside a
 * ChannelMenuWrapperView, plus a sliding right drawer and a trigger-level bar. The constructor
 * resolves theme attributes, fetches shared ViewModels from one store owner, wires the menu
 * buttons, and starts observers. A button tap is throttled, posted to the UI thread, mapped by
 * view id in handleMenuItem, and passed to selectChannel. selectChannel flips the enabled flags in
 * the ViewModels and opens, closes or collapses the wrapper, using showContent to swap in a
 * MenuPage that createContentView builds once and then caches. Observers close the wrapper when
 * the shown channel is disabled, keep the trigger bar's visibility in sync, and redraw the
 * reference control.
 */
package com.brinodex.vds.launch.channel

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.carscope.scope.R
import com.brinodex.util.ClickThrottle
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.ref.RefChannelMenu
import com.brinodex.vds.launch.ref.vm.RefChannelVM
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.trigger.BusTriggerPanel
import com.brinodex.vds.launch.trigger.TriggerLevelView
import com.brinodex.vds.launch.trigger.vm.BusTriggerValue
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.widget.ChannelBaseControlView
import com.brinodex.vds.widget.ChannelMenuWrapperView
import com.brinodex.vds.widget.RightMenuWrapperView
import mathmenu.MathChannelMenu
import binding.observeBoolean
import binding.observeField
import schedulers.AppSchedulers
import java.util.concurrent.TimeUnit

/**
 * All wiring happens during construction, so the view must already contain every id looked up
 * here. Every ViewModel is fetched from the same store owner, so this class and the pages it
 * builds share one instance of each.
 */
@SuppressLint("ClickableViewAccessibility")
class ChannelsMenuManager(
    private val context: Context,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val view: View,
    private val channelMenuWrapper: ChannelMenuWrapperView
) {

    /**
     * Not reset when the wrapper closes, so selectChannel compares against the last page shown
     * even while nothing is visible.
     */
    private var currentType: ChannelContentType? = null //当前显示的内容视图类型
    /**
     * showContent tells this page it is hidden before a new page replaces it.
     */
    private var currentSlipTarget: MenuPage? = null //当前的内容视图
    /**
     * Assigned in setupChannelMenu during init, before any other code reads it.
     */
    private lateinit var channelInfoMenu: MenuPage
    /**
     * Holds seven buttons in a fixed order, and setupRefChannel appends the reference switch as an
     * eighth. Only the first seven get the throttled click listener.
     */
    lateinit var channelMenuButton: ArrayList<TextView>
    /**
     * Set at the start of every selectChannel call, even when that call ends by closing the menu.
     * The enabled observers compare against it.
     */
    private var selectedType: ChannelContentType? = null //当前选中的类型
    /**
     * Each type's page is built once by createContentView and reused on later calls. Entries are
     * never removed.
     */
    private val contentViews: MutableMap<ChannelContentType, MenuPage> = mutableMapOf()

    // 以下应用类型使用 right_channel_layout，其余使用 right_channel_layout2
    private val channelLayout: LinearLayout =
        view.findViewById(
            if (RuntimeConfig.appName == RuntimeConfig.TYPE.cnlaunch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.thinkcar.name || RuntimeConfig.appName == RuntimeConfig.TYPE.owon.name ||
                RuntimeConfig.appName == RuntimeConfig.TYPE.bosch.name || RuntimeConfig.appName == RuntimeConfig.TYPE.auteltech.name || RuntimeConfig.appName == RuntimeConfig.TYPE.carscope.name
            ) {
                R.id.right_channel_layout
            } else R.id.right_channel_layout2
        )

    /**
     * ViewModelProvider returns the same instance for the same owner and class, so these objects
     * are shared with any other code that uses this owner.
     */
    private val channelManageVM: ChannelManageVM =
        ViewModelProvider(viewModelStoreOwner).get(ChannelManageVM::class.java)

    private val mathManageVM: MathViewModel =
        ViewModelProvider(viewModelStoreOwner).get(MathViewModel::class.java)

    private val refChannelVM: RefChannelVM =
        ViewModelProvider(viewModelStoreOwner).get(RefChannelVM::class.java)

    private val triggerVM: TriggerVM =
        ViewModelProvider(viewModelStoreOwner).get(TriggerVM::class.java)

    private val triggerLevelVM: TriggerLevelVM =
        ViewModelProvider(viewModelStoreOwner).get(TriggerLevelVM::class.java)

    private val rightMenuWrapper: RightMenuWrapperView =
        view.findViewById(R.id.right_menu_wrapper)

    private val recordVM: RecordViewModel =
        ViewModelProvider(viewModelStoreOwner).get(RecordViewModel::class.java)

    /**
     * Created on first access. The first access happens inside setupChannelMenu, during init.
     */
    private val activityVMLazy: MainActivityViewModel by lazy {
        ViewModelProvider(viewModelStoreOwner).get(MainActivityViewModel::class.java)
    }

    /**
     * Filled in init. Later code reads only resourceId, passing it to getDrawable, so these
     * attributes must resolve to drawable resources.
     */
    private val commonBgValue = TypedValue()
    private val slipUpValue = TypedValue()
    private val slipDownValue = TypedValue()

    private val channel1ColorValue = TypedValue()
    private val channel2ColorValue = TypedValue()
    private val channel3ColorValue = TypedValue()
    private val channel4ColorValue = TypedValue()

    /**
     * Attributes are resolved first because setupSlipButton and showContent read them. The math
     * ViewModel is handed to DeviceScope before any menu page that uses it is created.
     */
    init {
        context.theme.resolveAttribute(R.attr.ch_slipup, slipUpValue, true)
        context.theme.resolveAttribute(R.attr.ch_slipdown, slipDownValue, true)
        context.theme.resolveAttribute(R.attr.common_view_bg, commonBgValue, true)
        context.theme.resolveAttribute(R.attr.channel1_color, channel1ColorValue, true)
        context.theme.resolveAttribute(R.attr.channel2_color, channel2ColorValue, true)
        context.theme.resolveAttribute(R.attr.channel3_color, channel3ColorValue, true)
        context.theme.resolveAttribute(R.attr.channel4_color, channel4ColorValue, true)
        DeviceScope.setMathManageViewModel(mathManageVM)
        setupChannelMenu()
        setupTriggerBar()
        setupSlipButton()
        observeChannelStates()
    }

    /**
     * A getter with no backing field, so each read goes through the lazy delegate above.
     */
    private val activityVM: MainActivityViewModel get() = activityVMLazy
    /**
     * Swaps the wrapper's content to the page for type and records it as current. If the same type
     * is shown again, its page receives refresh(false) and then refresh(true).
     */
    private fun showContent(type: ChannelContentType) {
        currentType = type

        // 隐藏当前视图
        currentSlipTarget?.refresh(false)
        currentSlipTarget?.onVisibleChanged(false)

        // Reuses the cached page when there is one. For example, a second tap on CH3 reuses the
        // ChannelMenu built by the first tap.
        val view = contentViews[type] ?: createContentView(type)

        channelMenuWrapper.setContentView(view.getView(), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Channel pages get their channel's themed background. Math, Ref, S1 and S2 share the
        // common background.
        val bgRes = when (type) {
            ChannelContentType.CH1 -> channel1ColorValue.resourceId
            ChannelContentType.CH2 -> channel2ColorValue.resourceId
            ChannelContentType.CH3 -> channel3ColorValue.resourceId
            ChannelContentType.CH4 -> channel4ColorValue.resourceId
            else -> commonBgValue.resourceId
        }

        view.getView().setBackground(context.getDrawable(bgRes))
        // Recorded before the page is refreshed, so the next showContent call hides this page.
        currentSlipTarget = view
        view.refresh(true)
        view.onVisibleChanged(true)
    }

    /**
     * Channel pages bind channels[0] to channels[3], so channelManageVM.channels needs at least
     * four entries. S1 and S2 get the matching bus from triggerVM.
     */
    private fun createContentView(type: ChannelContentType): MenuPage {
        val view = when (type) {
            ChannelContentType.CH1 -> ChannelMenu(
                context,
                channelVM = channelManageVM.channels[0],
                recordVM = recordVM
            )

            ChannelContentType.CH2 -> ChannelMenu(
                context,
                channelVM = channelManageVM.channels[1],
                recordVM = recordVM
            )

            ChannelContentType.CH3 -> ChannelMenu(
                context,
                channelVM = channelManageVM.channels[2],
                recordVM = recordVM
            )

            ChannelContentType.CH4 -> ChannelMenu(
                context,
                channelVM = channelManageVM.channels[3],
                recordVM = recordVM
            )

            ChannelContentType.Math -> MathChannelMenu(context, viewModelStoreOwner, mathManageVM)
            ChannelContentType.Ref -> RefChannelMenu(context, viewModelStoreOwner)
            ChannelContentType.S1 -> BusTriggerPanel(
                context,
                viewModelStoreOwner,
                triggerVM.s1Bus
            )
            ChannelContentType.S2 -> BusTriggerPanel(
                context,
                viewModelStoreOwner,
                triggerVM.s2Bus
            )
        }
        // Cached so that showContent never builds the same type twice.
        contentViews[type] = view
        return view
    }

    /**
     * Both icons get the same x23-by-y26 bounds, because setCompoundDrawables draws with whatever
     * bounds the drawable already has. The drawer listener swaps these icons as the drawer moves.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setupSlipButton() {
        val slipDown = context.resources.getDrawable(slipDownValue.resourceId).apply {
            setBounds(
                0, 0,
                context.resources.getDimensionPixelSize(R.dimen.x23),
                context.resources.getDimensionPixelSize(R.dimen.y26)
            )
        }
        val slipUp = context.resources.getDrawable(slipUpValue.resourceId).apply {
            setBounds(
                0, 0,
                context.resources.getDimensionPixelSize(R.dimen.x23),
                context.resources.getDimensionPixelSize(R.dimen.y26)
            )
        }

        val slipButton = view.findViewById<Button>(R.id.top_ch_slipdown_btn)
        slipButton.setCompoundDrawables(null, slipDown, null, null)
        slipButton.setOnClickListener(::onSlipButtonClick)
        // context must be a LifecycleOwner (MainActivity) here; any other Context fails this cast.
        recordVM.recording.observe((context as LifecycleOwner), ::onRecordStateChanged)

        rightMenuWrapper.setOnSlidingDrawerListener(
            SlidingDrawerListener(
                slipButton,
                slipUp,
                slipDown
            )
        )
    }

    /**
     * In demo mode a toast is shown and the drawer does not move.
     */
    private fun onSlipButtonClick(view: View) {
        if (channelManageVM.isDemo()) {
            Toast.makeText(context, R.string.splash_demo_not_this_function, Toast.LENGTH_SHORT)
                .show()
            return
        }
        rightMenuWrapper.toggle()
    }

    /**
     * Only the start of recording closes the drawer. When recording stops, the drawer stays as it
     * is.
     */
    private fun onRecordStateChanged(isRecording: Boolean) {
        if (isRecording) rightMenuWrapper.close()
    }

    /**
     * Makes channelLayout visible, wires the buttons, and places the info menu in the right
     * drawer.
     */
    private fun setupChannelMenu() {
        channelLayout.visibility = View.VISIBLE
        // The binder is created and not kept.
        ChannelMenuBinder(channelLayout, channelManageVM, recordVM, activityVM)
        channelInfoMenu = ChannelInfoMenu(context, viewModelStoreOwner, channelManageVM)
        val channelView = channelLayout
        val infoView = channelInfoMenu.getView()
        // The first four buttons come from channelLayout, and math, S1 and S2 come from the info
        // menu view. handleMenuItem tells them apart by view id.
        channelMenuButton = arrayListOf(
                channelView.findViewById<TextView>(R.id.channel_menu_ch1),
                channelView.findViewById<TextView>(R.id.channel_menu_ch2),
                channelView.findViewById<TextView>(R.id.channel_menu_ch3),
                channelView.findViewById<TextView>(R.id.channel_menu_ch4),
                infoView.findViewById<TextView>(R.id.channel_menu_math),
                infoView.findViewById<TextView>(R.id.decode_menu_s1),
                infoView.findViewById<TextView>(R.id.decode_menu_s2))
        // Each button gets its own 500 ms ClickThrottle, so throttling is per button. Quick taps
        // on two different buttons both go through.
        channelMenuButton.forEach {
            val unit = TimeUnit.MILLISECONDS
            val scheduler = AppSchedulers.io()
            val clickThrottle = ClickThrottle(500L, unit, scheduler)
            it.setOnClickListener { clicked ->
                onChannelMenuClick(clickThrottle, clicked)
            }
        }
        // The same sizing showContent uses for pages.
        rightMenuWrapper.setContentView(channelInfoMenu.getView(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Must run after channelMenuButton is assigned, because setupRefChannel appends to that
        // list.
        val refChannel = infoView.findViewById<ChannelBaseControlView>(R.id.channel_menu_ref_control)
        setupRefChannel(refChannel)
    }

    /**
     * post queues handleMenuItem on the view's UI thread, whatever thread the throttle calls back
     * on.
     */
    private fun onChannelMenuClick(clickThrottle: ClickThrottle, clicked: View) {
        clickThrottle.throttle {
            clicked.post {
                handleMenuItem(clicked.id)
            }
        }
    }

    /**
     * Watches the enabled flag of every channel and closes the wrapper when the channel that is
     * currently selected becomes disabled.
     */
    private fun observeChannelStates() {
        val viewModels = channelManageVM.channels

        viewModels.forEachIndexed { index, channelViewModel ->
            observeBoolean(channelViewModel.enabled) { isEnabled ->
                if (selectedType != null && !isEnabled) {
                    // Without an Activity the event is dropped.
                    val activity = context as? Activity ?: return@observeBoolean
                    // The close runs on the UI thread. For example, with selectedType CH2,
                    // disabling channels[1] closes the wrapper, while disabling channels[0] does
                    // nothing.
                    activity.runOnUiThread {
                        when (selectedType) {
                            ChannelContentType.CH1 -> {
                                if (index == 0) channelMenuWrapper.close()
                            }

                            ChannelContentType.CH2 -> {
                                if (index == 1) channelMenuWrapper.close()
                            }

                            ChannelContentType.CH3 -> {
                                if (index == 2) channelMenuWrapper.close()
                            }

                            ChannelContentType.CH4 -> {
                                if (index == 3) channelMenuWrapper.close()
                            }

                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Connects the reference control to RefChannelVM. It sets the initial state, then observes the
     * flags and texts, then routes the control's callbacks.
     */
    private fun setupRefChannel(refChannel: ChannelBaseControlView) {
        // Added at the end of the list, after the seven throttled buttons.
        channelMenuButton.add(refChannel.channelSwitchTv)
        // Applied once now, then again each time either flag changes.
        updateChannelControl(refChannel)

        observeBoolean(refChannelVM.refEnabled) {
            updateChannelControl(refChannel)
        }
        observeBoolean(refChannelVM.refSelected) {
            updateChannelControl(refChannel)
        }

        observeField(refChannelVM.refSwitchText) {
            refChannel.setChannelSwitchText(it)
        }
        observeField(refChannelVM.refSubInfoText) {
            refChannel.setSubInfoText(it)
        }

        // The current texts are pushed once directly. The observers above handle later changes.
        refChannel.setChannelSwitchText(refChannelVM.refSwitchText.get())
        refChannel.setSubInfoText(refChannelVM.refSubInfoText.get())

        // A select tap goes through the same selectChannel path as the other buttons. The start
        // and stop callbacks call the ViewModel directly.
        refChannel.setOnChannelControlListener {
            onSelectRef {
                selectChannel(ChannelContentType.Ref)
            }
            onRefChannel {
                refChannelVM.startRefChannel()
            }
            onRefChannelStop { refChannelVM.stopRefChannel() }
        }

    }

    /**
     * The selected look is shown only when the reference is both enabled and selected.
     */
    private fun updateChannelControl(view: ChannelBaseControlView) {
        if (refChannelVM.refEnabled.get() && refChannelVM.refSelected.get()) {
            view.showSelected()
        } else {
            view.showUnselected()
        }
    }

    /**
     * Binds the trigger bar to its ViewModel and sets its initial visibility from visibleState.
     * The observer keeps the bar shown or gone as that state changes later.
     */
    private fun setupTriggerBar() {
        val bar = view.findViewById<TriggerLevelView>(R.id.trigger_bar)
        bar.setTriggerLevelVM(triggerLevelVM)
        bar.refreshState()
        if (triggerLevelVM.visibleState.get()) {
            bar.setVisibility(View.VISIBLE)
        } else {
            bar.setVisibility(View.GONE)
        }
        observeBoolean(triggerLevelVM.visibleState) {
            bar.setVisibility(if (it) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Maps a button id to a content type. Ids not listed here are ignored.
     */
    private fun handleMenuItem(id: Int) {
        when (id) {
            R.id.channel_menu_ch1 -> selectChannel(ChannelContentType.CH1)
            R.id.channel_menu_ch2 -> selectChannel(ChannelContentType.CH2)
            R.id.channel_menu_ch3 -> selectChannel(ChannelContentType.CH3)
            R.id.channel_menu_ch4 -> selectChannel(ChannelContentType.CH4)
            R.id.channel_menu_math -> selectChannel(ChannelContentType.Math)
            // After S1 is selected, the primary bus trigger value is rebuilt from the S1 bus type
            // and the S1 CAN type. busType must be non-null at this point.
            R.id.decode_menu_s1 -> {
                selectChannel(ChannelContentType.S1)
                val busS1 = triggerVM.s1Bus.busType.get()!!

                val candType = triggerLevelVM.s1CanSType
                triggerLevelVM.busTriggerValue.set(
                    BusTriggerValue.Primary(
                        busS1, candType
                    )
                )
            }

            // Works like S1, but publishes a Secondary value built from the S2 bus.
            R.id.decode_menu_s2 -> {
                selectChannel(ChannelContentType.S2)
                val busS2 = triggerVM.s2Bus.busType.get()!!
                val candType = triggerLevelVM.s2CanSType
                triggerLevelVM.busTriggerValue.set(
                    BusTriggerValue.Secondary(
                        busS2, candType
                    )
                )
            }
        }
    }

    /**
     * A tap-driven state machine for each content type. A tap may change an enabled flag, switch
     * the page, or open or close the wrapper.
     */
    fun selectChannel(type: ChannelContentType) {
        selectedType = type
        when (type) {
            // Examples for CH2. If CH2 is enabled and the open wrapper shows CH2, channel 2 is
            // disabled and the wrapper closes. If the open wrapper shows CH1, it switches to CH2.
            // If the wrapper is closed, it shows CH2 and opens. If CH2 is disabled, the tap
            // enables it and closes the wrapper.
            ChannelContentType.CH1,
            ChannelContentType.CH2,
            ChannelContentType.CH3,
            ChannelContentType.CH4 -> {
                // Indexes channels by ordinal, so CH1..CH4 must stay the first four enum
                // entries in this order (CH1 → 0, CH4 → 3).
                var enabled = channelManageVM.channels[type.ordinal].let {
                    it.enabled
                }.get()
                if (enabled) {
                    if (channelMenuWrapper.isOpened()) {
                        if (type == currentType) {
                            channelManageVM.channels[type.ordinal].let {
                                it.enabled.set(false)
                            }
                            channelMenuWrapper.close()
                        } else {
                            showContent(type)
                        }
                    } else {
                        showContent(type)
                        channelMenuWrapper.open()
                    }
                } else {
                    channelManageVM.channels[type.ordinal].let {
                        it.enabled.set(true)
                    }
                    channelMenuWrapper.close()
                }
            }

            // The first tap while math is off only enables it, collapsing the wrapper if it is
            // open. The next tap shows the Math page and toggles the wrapper.
            ChannelContentType.Math -> {
                if (mathManageVM.mathEnabled.get()) {
                    showContent(type)
                    channelMenuWrapper.toggle()
                    // Checked after toggle(): if the menu closed, mathEnabled is cleared; if it
                    // opened on the Math page, mathEnabled stays true (as S1/S2 do).
                    if (!channelMenuWrapper.isOpened()) {
                        mathManageVM.mathEnabled.set(false)
                    }
                } else {
                    if (channelMenuWrapper.isOpened()) {
                        channelMenuWrapper.collapse()
                        mathManageVM.mathEnabled.set(true)
                    } else {
                        mathManageVM.mathEnabled.set(true)
                    }
                }
            }

            // If S1 is enabled and the wrapper is closed, the tap shows S1 and expands it. If the
            // open wrapper shows S2, the tap switches to S1. If it shows any other page, including
            // S1, the tap collapses the wrapper and disables S1. If S1 is disabled, the tap
            // enables it and collapses the wrapper if it is open.
            ChannelContentType.S1 -> {
                if (triggerVM.s1Bus.switchEnabled.get()) {
                    var shownType = currentType
                    if (!channelMenuWrapper.isOpened()) {
                        showContent(type)
                        channelMenuWrapper.expand()
                    } else {
                        if (shownType == ChannelContentType.S2) {
                            showContent(type)
                        } else {
                            channelMenuWrapper.collapse()
                            triggerVM.s1Bus.switchEnabled.set(false)
                        }
                    }
                } else {
                    if (channelMenuWrapper.isOpened()) {
                        channelMenuWrapper.collapse()
                        triggerVM.s1Bus.switchEnabled.set(true)
                    } else {
                        triggerVM.s1Bus.switchEnabled.set(true)

                    }
                }
            }

            // Same as S1 with the roles of S1 and S2 swapped.
            ChannelContentType.S2 -> {
                if (triggerVM.s2Bus.switchEnabled.get()) {
                    var shownType = currentType
                    if (!channelMenuWrapper.isOpened()) {
                        showContent(type)
                        channelMenuWrapper.expand()
                    } else {
                        if (shownType == ChannelContentType.S1) {
                            showContent(type)
                        } else {
                            channelMenuWrapper.collapse()
                            triggerVM.s2Bus.switchEnabled.set(false)
                        }
                    }
                } else {
                    if (channelMenuWrapper.isOpened()) {
                        channelMenuWrapper.collapse()
                        triggerVM.s2Bus.switchEnabled.set(true)
                    } else {
                        triggerVM.s2Bus.switchEnabled.set(true)
                    }
                }
            }

            // Example for an enabled reference. If the wrapper is closed, the tap shows Ref and
            // the toggle opens it. If the wrapper is open on Math, the tap switches to Ref and the
            // wrapper stays open. If it is open on Ref, the reference is disabled and the toggle
            // closes the wrapper.
            ChannelContentType.Ref -> {
                if (refChannelVM.refEnabled.get()) {
                    if (channelMenuWrapper.isOpened() && currentType == ChannelContentType.Ref) {
                        // A tap while the reference is enabled and its page is open turns the
                        // reference off; the toggle below closes the page.
                        refChannelVM.refEnabled.set(false)
                    }
                    // Captured before showContent, which overwrites currentType.
                    var shownType = currentType
                    showContent(type)
                    if (!(channelMenuWrapper.isOpened() && shownType != ChannelContentType.Ref)) {
                        channelMenuWrapper.toggle()
                    }
                } else {
                    // Enabling the reference opens its page only when refSelected is false.
                    refChannelVM.refEnabled.set(true)
                    if (!refChannelVM.refSelected.get()) {
                        var shownType = currentType
                        showContent(type)
                        if (!(channelMenuWrapper.isOpened() && shownType != ChannelContentType.Ref)) {
                            channelMenuWrapper.toggle()
                        }
                    }
                }
            }
        }
    }

    /**
     * selectChannel indexes channels by ordinal, so CH1 to CH4 must stay first and in this order.
     */
    enum class ChannelContentType {
        CH1, CH2, CH3, CH4, Math, Ref, S1, S2
    }
}
