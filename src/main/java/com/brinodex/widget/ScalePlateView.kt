/*
 * Each setter stores its value and calls invalidate, so the next onDraw lays the labels out again.
 * onDraw spaces the labels by the gaps between them and picks the axis from the view's current
 * shape.
 */
package com.brinodex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Scale labels spread evenly along the view, one per grid line: top to bottom when the view is
 * taller than wide, else left to right.
 */
class ScalePlateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 16f
    }
    var contents: List<String> = emptyList()
        private set

    fun setScalePlateContents(contents: List<String>) {
        this.contents = contents
        invalidate()
    }

    fun setTextSize(px: Float) {
        paint.textSize = px
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (contents.isEmpty()) return
        // steps is the number of gaps; a single label gets 1 to avoid dividing by zero and is
        // drawn at the start.
        val steps = (contents.size - 1).coerceAtLeast(1)
        val vertical = height > width
        contents.forEachIndexed { i, text ->
            val w = paint.measureText(text)
            if (vertical) {
                // Baselines run from textSize down to height. With height 216, textSize 16 and 5
                // labels, y is 16, 66, 116, 166 and 216.
                val y = (height - paint.textSize) * i / steps + paint.textSize
                canvas.drawText(text, (width - w) / 2, y, paint)
            } else {
                // Each label's own width is used, so the first label's left edge sits at 0 and the
                // last label's right edge at the right border; text wider than the view is clamped
                // to 0.
                val x = ((width - w) * i / steps).coerceAtLeast(0f)
                // The baseline sits at (height + textSize) / 2, which roughly centres the text
                // vertically.
                canvas.drawText(text, x, (height + paint.textSize) / 2, paint)
            }
        }
    }
}
