package com.brinodex.vds.launch.graph

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.base.ChannelType
import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.SubscriptionHandle
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.carscope.scope.R
import function.Consumer

/**
 * Draws the grid and the scope's frames for the open channels on the waveform SurfaceView.
 * Each frame is drawn into [screen] first (on the thread that delivers it), then copied to the
 * surface while the screen is resumed and the surface exists.
 */
class WaveformSurfaceManager(context: Context, private val surfaceView: SurfaceView, owner: LifecycleOwner) :
    SurfaceHolder.Callback {
    enum class LifecycleState { Create, Pause, Resume, Stop }

    private val scope = DeviceScope.scope
    private val options = scope.options
    private val colors = intArrayOf(R.color.channel1, R.color.channel2, R.color.channel3, R.color.channel4)
        .map { context.resources.getColor(it, null) }
    private val gridPaint = Paint().apply { color = context.resources.getColor(R.color.wave_grid, null); strokeWidth = 1f }
    private val tracePaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 2f; isAntiAlias = true }
    private var subscription: SubscriptionHandle? = null
    private var state = LifecycleState.Stop
    private var hasSurface = false
    private var frame: Acquisition? = null
    private val cursorsAndPhaseScale = CursorPhaseScaleDrawer(context, owner as ViewModelStoreOwner) { draw(frame) }

    /** The last drawn picture, the size of the surface view. */
    @Volatile var screen: Bitmap? = null
        private set

    fun updateLifecycle(state: LifecycleState) {
        synchronized(this) { this.state = state }
        when (state) {
            LifecycleState.Create -> {
                surfaceView.holder.addCallback(this)
                // the grid is drawn as soon as the size is known, before any frame
                surfaceView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> draw(frame) }
                if (subscription == null) subscription = scope.onWaveformChange(Consumer { draw(it.data) })
            }
            LifecycleState.Resume -> draw(frame)
            else -> Unit
        }
    }

    fun release() {
        subscription?.unsubscribe()
        subscription = null
        surfaceView.holder.removeCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        synchronized(this) { hasSurface = true }
        draw(frame)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = draw(frame)

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(this) { hasSurface = false }
    }

    @Synchronized
    private fun draw(data: Acquisition?) {
        frame = data
        val width = surfaceView.width
        val height = surfaceView.height
        if (width <= 0 || height <= 0) return
        val bitmap = screen?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { screen = it }
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        drawGrid(canvas, width.toFloat(), height.toFloat())
        val open = RuntimeConfig.openChannels
        data?.channels?.filter { it.index < colors.size && ChannelType.values()[it.index] in open }?.forEach {
            tracePaint.color = colors[it.index]
            canvas.drawPath(tracePath(it.main.waveform.toArray(), width.toFloat(), height.toFloat()), tracePaint)
        }
        cursorsAndPhaseScale.draw(canvas, width.toFloat(), height.toFloat())
        if (state != LifecycleState.Resume || !hasSurface) return
        val surface = surfaceView.holder
        val target = surface.lockCanvas() ?: return
        target.drawBitmap(bitmap, 0f, 0f, null)
        surface.unlockCanvasAndPost(target)
    }

    private fun drawGrid(canvas: Canvas, width: Float, height: Float) {
        val columns = options.horizontalGrids()
        val (low, high) = options.levelRange()
        val rows = ((high - low) / options.countPerGrid()).toInt()
        for (i in 0..columns) canvas.drawLine(i * (width - 1) / columns, 0f, i * (width - 1) / columns, height, gridPaint)
        for (j in 0..rows) canvas.drawLine(0f, j * (height - 1) / rows, width, j * (height - 1) / rows, gridPaint)
    }

    /** AD codes of the level range run from the bottom to the top of the surface. */
    private fun tracePath(samples: ShortArray, width: Float, height: Float): Path {
        val (low, high) = options.levelRange()
        val path = Path()
        samples.forEachIndexed { i, sample ->
            val x = if (samples.size > 1) i * width / (samples.size - 1) else 0f
            val y = height - (sample - low) * height / (high - low)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        return path
    }
}
