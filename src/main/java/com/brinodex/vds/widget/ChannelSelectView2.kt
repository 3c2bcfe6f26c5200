/*
 * Draws a draggable panel of channel radio buttons that floats over the screen. Each button is
 * coloured from its channel's colour and the theme background, with the two colours swapped on the
 * checked button. A check change restyles the buttons, notifies the listener and records the type.
 * dispatchTouchEvent moves the panel with the finger through moveTo, which clamps the position to
 * the screen. Once a drag passes 50 px, onInterceptTouchEvent takes the gesture away from the
 * buttons.
 */
package com.brinodex.vds.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.RadioButton
import android.widget.RadioGroup
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.widget.AbstractChannelSelectView
import util.DisplayUtils
import theme.ChannelColors
import kotlin.math.abs

class ChannelSelectView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AbstractChannelSelectView(context, attrs, defStyle) {

    private val channelRadioGroup: RadioGroup
    private val channelRadioMap: MutableMap<ChannelType, RadioButton> = mutableMapOf()

    override fun getChannelRadioMap(): Map<ChannelType, RadioButton> {
        return channelRadioMap
    }

    private var listener: AbstractChannelSelectView.OnChannelCheckedChangeListener? = null
    /**
     * This is the button currently styled as selected, or null before the first check, so
     * selectChannel knows which button to restyle back.
     */
    private var currentChannel: ChannelType? = null

    /**
     * This holds the accent colour for each type. All four Ref types share one colour, and a type
     * with no entry falls back to the theme background.
     */
    private val colorMap: Map<ChannelType, Int>
    /**
     * The panel position in px. It starts from dimension resources and after each moveTo holds the
     * clamped value, so the next drag starts from where the panel really is.
     */
    private var posX = 0f
    private var posY = 0f
    /**
     * These hold the raw screen coordinates of the finger and the panel position at ACTION_DOWN.
     * Each move is measured against them, not against the previous move.
     */
    private var touchDownX = 0
    private var touchDownY = 0
    private var startX = 0
    private var startY = 0
    private var dragging = false
    /**
     * Filled in init from the theme attribute center_bg_color; its data field is used directly as
     * a colour int.
     */
    private val typedValue: TypedValue = TypedValue()

    /**
     * Read once in init from DisplayUtils and used only by the clamps.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Keeps x in [0, screenWidth - width]. Example: screenWidth 1920, width 400, x 1600 gives
     * 1520, while x 1520 stays 1520. width is 0 before layout.
     */
    private fun clampX(x: Int): Int {
        val maxX = screenWidth - width
        var clamped = x
        if (clamped < 0) clamped = 0
        else if (clamped + width > screenWidth) clamped = maxX
        return clamped
    }

    private fun clampY(y: Int): Int {
        // Keeps 50 px free at the bottom. Example: screenHeight 1080, height 200, so maxY is 830
        // and any overflowing y becomes 830.
        val maxY = screenHeight - height - 50
        var clamped = y
        if (clamped < 0) clamped = 0
        else if (clamped + height > screenHeight - 50) clamped = maxY
        return clamped
    }

    /**
     * A displayed type is kept checked. If the stored type is not among getDisplayChannelTypes,
     * the first displayed one replaces it. Setting isChecked on a button inside the RadioGroup
     * fires the group listener when the check changes, and that restyles the button and notifies
     * the listener.
     */
    override fun refreshCheckedButton() {
        if (getDisplayChannelTypes().isEmpty()) {
            return
        }
        if (!getDisplayChannelTypes().contains(getCheckedType())) {
            setCheckedType(getDisplayChannelTypes().first())
        }
        getChannelRadioMap()[getCheckedType()]?.isChecked = true
    }

    /**
     * The event is always passed on to super, so the buttons still see taps. Example: down at rawX
     * 500 with posX 400, then a move to rawX 560, gives dx 60, moveTo(460, …) and dragging = true.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = ev.rawX.toInt()
                    touchDownY = ev.rawY.toInt()
                    startX = posX.toInt()
                    startY = posY.toInt()
                    dragging = false
                }

                MotionEvent.ACTION_MOVE -> {
                    val currentX = ev.rawX.toInt()
                    val currentY = ev.rawY.toInt()
                    val dx = currentX - touchDownX
                    val dy = currentY - touchDownY
                    moveTo(startX + dx, startY + dy)
                    // The panel follows the finger even below 50 px, so a jittery tap can shift it
                    // slightly. The threshold only decides interception.
                    if (abs(dx) > 50 || abs(dy) > 50) dragging = true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returning true while dragging makes the framework send ACTION_CANCEL to the touched child,
     * so a drag does not end up checking a button.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (dragging) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    /** Once its size is known the panel is moved inside the screen, as a drag moves it. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // width and height are 0 when init places the panel, so the first clamp that counts the
        // panel's real size happens here.
        moveTo(posX.toInt(), posY.toInt())
    }

    fun setOnCheckedChangeListener(listener: AbstractChannelSelectView.OnChannelCheckedChangeListener?) {
        this.listener = listener
    }

    private fun moveTo(x: Int, y: Int) {
        posX = clampX(x).toFloat()
        posY = clampY(y).toFloat()
        setX(posX)
        setY(posY)
    }

    /**
     * Calling this again with the current channel unstyles the button and restyles it, so it ends
     * up styled as selected.
     */
    private fun selectChannel(channel: ChannelType) {
        // 取消之前的选中
        currentChannel?.let { old ->
            channelRadioMap[old]?.let { btn ->
                updateButtonStyle(btn, old, isSelected = false)
            }
        }

        // 选择新按钮
        channelRadioMap[channel]?.let { btn ->
            updateButtonStyle(btn, channel, isSelected = true)
        }

        currentChannel = channel
    }

    /**
     * When selected, the background takes the channel colour and the text takes the theme colour;
     * when not selected the two are swapped. The button's background must be a GradientDrawable or
     * the cast throws.
     */
    private fun updateButtonStyle(btn: RadioButton, type: ChannelType, isSelected: Boolean) {
        val bgColor =
            if (isSelected) colorMap[type] ?: typedValue.data else typedValue.data// 选中用原色，未选中用背景色
        val textColor = if (isSelected) {
            typedValue.data // 选中文字颜色
        } else {
            colorMap[type] ?: typedValue.data// 未选中文字颜色
        }
        // mutate() gives each button its own colour; the buttons share one drawable resource.
        val drawable = btn.background.mutate() as GradientDrawable
        drawable.setColor(bgColor)
        btn.background = drawable
        btn.setTextColor(textColor)
    }


    /**
     * Steps run in this order because each needs the one before. colorMap and typedValue must
     * exist before updateButtonStyle runs, and the screen size must be read before onSizeChanged
     * calls moveTo.
     */
    init {
        val colors = ChannelColors.palette
        colorMap = mapOf(
            ChannelType.CH1 to colors.channel1Color(),
            ChannelType.CH2 to colors.channel2Color(),
            ChannelType.CH3 to colors.channel3Color(),
            ChannelType.CH4 to colors.channel4Color(),
            ChannelType.Math to Color.RED,
            ChannelType.Ref1 to 0xFF6969B9.toInt(),
            ChannelType.Ref2 to 0xFF6969B9.toInt(),
            ChannelType.Ref3 to 0xFF6969B9.toInt(),
            ChannelType.Ref4 to 0xFF6969B9.toInt()
        )


        // getDimension returns px, which is what setX and setY take.
        posX = context.resources.getDimension(R.dimen.x400)
        posY = context.resources.getDimension(R.dimen.y750)
        context.theme.resolveAttribute(R.attr.center_bg_color, typedValue, true)

        channelRadioGroup = LayoutInflater.from(context)
            .inflate(R.layout.channel_select_view2, this)
            .findViewById(R.id.channel_rg)

        // This position is not clamped yet; onSizeChanged clamps it once the size is known.
        setX(posX)
        setY(posY)
        val screenRect = DisplayUtils.getScreenRect(context)
        screenWidth = screenRect.width()
        screenHeight = screenRect.height()

        // The buttons are restyled first, then the listener is notified, and only then is the type
        // stored with setCheckedType. first() throws if the checked id matches no mapped button.
        channelRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            val radio = channelRadioMap
                .filter { it.value.id == checkedId }
                .toList()
                .first()
            selectChannel(radio.first)
            listener?.onChannelCheckedChanged(radio.first)
            setCheckedType(radio.first)
        }

        channelRadioMap[ChannelType.CH1] = channelRadioGroup.findViewById(R.id.channel1_rb)
        channelRadioMap[ChannelType.CH2] = channelRadioGroup.findViewById(R.id.channel2_rb)
        channelRadioMap[ChannelType.CH3] = channelRadioGroup.findViewById(R.id.channel3_rb)
        channelRadioMap[ChannelType.CH4] = channelRadioGroup.findViewById(R.id.channel4_rb)
        channelRadioMap[ChannelType.Math] = channelRadioGroup.findViewById(R.id.math_rb)
        channelRadioMap[ChannelType.Ref1] = channelRadioGroup.findViewById(R.id.ref1_rb)
        channelRadioMap[ChannelType.Ref2] = channelRadioGroup.findViewById(R.id.ref2_rb)
        channelRadioMap[ChannelType.Ref3] = channelRadioGroup.findViewById(R.id.ref3_rb)
        channelRadioMap[ChannelType.Ref4] = channelRadioGroup.findViewById(R.id.ref4_rb)

        // Every button starts with the unselected style; the refresh below then checks one, and
        // the group listener styles that one as selected.
        for ((type, btn) in getChannelRadioMap()) {
            updateButtonStyle(btn, type, false); // 初始未选中
        }

        refreshCheckedButton()
    }



}
