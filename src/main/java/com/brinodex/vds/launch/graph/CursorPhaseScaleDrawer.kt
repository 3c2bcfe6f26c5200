/*
 * Paints cursor lines and phase-scale markers onto a canvas the waveform drawer hands in, and
 * calls the redraw callback whenever a cursor position, the cursor type, the phase-scale switch or
 * phase count, or the scale LiveData changes. Cursor positions are screen fractions read from
 * CursorInfoVM. The phase-scale geometry is read from the PhaseScaleState singleton at draw time,
 * not from the view model being observed.
 */
package com.brinodex.vds.launch.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.databinding.Observable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.cursor.CursorLineType
import com.brinodex.vds.launch.cursor.vm.CursorInfoVM
import com.brinodex.vds.launch.phasescale.vm.PhaseScaleViewModel
import com.carscope.scope.R
import state.PhaseScaleState

/**
 * Draws the cursor lines while the cursors are on, and the phase scale while it is enabled, over
 * the waveform; [redraw] runs when either changes.
 */
class CursorPhaseScaleDrawer(context: Context, owner: ViewModelStoreOwner, redraw: () -> Unit) {
    private val cursors = ViewModelProvider(owner).get(CursorInfoVM::class.java)
    private val phaseScale = PhaseScaleState.getInstance()
    private val cursorPaint = Paint().apply { color = context.getColor(R.color.cursor_line); strokeWidth = 1f; isAntiAlias = false }
    private val phaseScalePaint = Paint().apply { color = context.getColor(R.color.phase_scale); strokeWidth = 1f; isAntiAlias = false; textSize = 16f }

    init {
        // A single callback serves every observed field; nothing here removes it, so it stays
        // attached as long as those fields live.
        val changed = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) = redraw()
        }
        val phaseScaleVM = ViewModelProvider(owner).get(PhaseScaleViewModel::class.java)
        (cursors.positions + listOf<Observable>(cursors.type, phaseScaleVM.enabled, phaseScaleVM.phase)).forEach { it.addOnPropertyChangedCallback(changed) }
        // the dialog's OK stores the positions last
        phaseScaleVM.scaleLive.observeForever { redraw() }
    }

    fun draw(canvas: Canvas, width: Float, height: Float) {
        cursors.type.get()?.let { type ->
            cursors.lines(type).filter { !it.isLock() }.map { it.toCursorLineType() }.forEach {
                val at = cursors.position(it)
                // X is measured from the left and Y from the bottom, so Y is flipped. For example,
                // Y at 0.25 on a 401-pixel height draws at y = 300.
                if (it.isX()) canvas.drawLine(at * (width - 1), 0f, at * (width - 1), height, cursorPaint)
                else canvas.drawLine(0f, (1 - at) * (height - 1), width, (1 - at) * (height - 1), cursorPaint)
            }
        }
        if (!phaseScale.isEnabled()) return
        // positions are pixels left of the screen centre
        val left = width / 2 - phaseScale.phasePosition
        val right = width / 2 - phaseScale.scalePosition
        val cylinders = phaseScale.getPhase()
        // A phase count of zero or less draws no markers.
        for (i in 0 until cylinders) {
            // Markers are evenly spaced from left, and the last one falls short of right. For
            // example, left 100, right 400 and 3 cylinders give x = 100, 200 and 300.
            val x = left + i * (right - left) / cylinders
            canvas.drawLine(x, 0f, x, height, phaseScalePaint)
            canvas.drawText("${i + 1}", x + 2, phaseScalePaint.textSize, phaseScalePaint)
        }
    }
}
