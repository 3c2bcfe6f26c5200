package com.brinodex.vds.launch.trigger

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import binding.observe
import com.brinodex.vds.launch.trigger.vm.TriggerLevelVM

/**
 * The trigger-level bar beside the waveform: a marker at the current trigger level (top of the view
 * is the top of the level range), dragged up or down to move the level.
 */
class TriggerLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var levelVM: TriggerLevelVM? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 140, 0) }
    private val marker = Path()

    fun setTriggerLevelVM(vm: TriggerLevelVM) {
        levelVM = vm
        observe(vm.levelText) { post { invalidate() } }
    }

    /** Re-reads the level from the view model and redraws. */
    fun refreshState() {
        levelVM?.refresh()
        invalidate()
    }

    /** The y of a level code; codes outside the range land on the edges. */
    fun levelToY(level: Int): Float {
        val (low, high) = levelVM?.levelRange() ?: return 0f
        return height * (high - level.coerceIn(low, high)).toFloat() / (high - low)
    }

    fun yToLevel(y: Float): Int {
        val (low, high) = levelVM?.levelRange() ?: return 0
        val fraction = (y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
        return Math.round(high - fraction * (high - low))
    }

    override fun onDraw(canvas: Canvas) {
        val vm = levelVM ?: return
        val y = levelToY(vm.level())
        val half = width / 2f
        marker.reset()
        marker.moveTo(0f, y - half)
        marker.lineTo(width.toFloat(), y)
        marker.lineTo(0f, y + half)
        marker.close()
        canvas.drawPath(marker, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val vm = levelVM ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                vm.setLevel(yToLevel(event.y))
                invalidate()
            }
        }
        return true
    }
}
