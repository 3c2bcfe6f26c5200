/*
 * Renders oscilloscope frames into an off-screen bitmap and copies it onto a SurfaceView.
 * updateLifecycle(Create) comes first: it registers the surface callback, a layout listener and
 * the scope subscription, and release drops the subscription and the surface callback. A new
 * frame, a layout, surface creation or change, a resume and any cursor or phase-scale change all
 * call draw. draw is synchronized and rebuilds the whole picture from the last frame: grid,
 * channel traces, math and references, then overlays. The bitmap is always updated, but it reaches
 * the surface only while resumed and a surface exists.
 */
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
import com.brinodex.instr.isScopedStorage
import com.brinodex.instr.scope.Acquisition
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.SubscriptionHandle
import com.brinodex.plugin.vdsSave.WavFile
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.utils.UriFileUtils
import com.carscope.scope.R
import function.Consumer
import persist.Storage
import java.io.File
import java.io.IOException

/**
 * Draws the grid and the scope's frames for the open channels on the waveform SurfaceView.
 * Each frame is drawn into [screen] first (on the thread that delivers it), then copied to the
 * surface while the screen is resumed and the surface exists.
 */
class WaveformSurfaceManager(context: Context, private val surfaceView: SurfaceView, owner: LifecycleOwner) :
    SurfaceHolder.Callback {
    /**
     * Only Create and Resume make updateLifecycle act; every other state just keeps draw from
     * copying to the surface.
     */
    enum class LifecycleState { Create, Pause, Resume, Stop }

    private val scope = DeviceScope.scope
    private val options = scope.options
    private val colors = intArrayOf(R.color.channel1, R.color.channel2, R.color.channel3, R.color.channel4)
        .map { context.resources.getColor(it, null) }
    private val gridPaint = Paint().apply { color = context.resources.getColor(R.color.wave_grid, null); strokeWidth = 1f }
    private val tracePaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 2f; isAntiAlias = true }
    /**
     * Set on the first Create, which keeps a repeated Create from subscribing twice.
     */
    private var subscription: SubscriptionHandle? = null
    private var state = LifecycleState.Stop
    private var hasSurface = false
    private var frame: Acquisition? = null
    /**
     * Redraws with the stored frame, so an overlay change repaints the last acquisition at once
     * instead of waiting for the next one.
     */
    private val cursorsAndPhaseScale = CursorPhaseScaleDrawer(context, owner as ViewModelStoreOwner) { draw(frame) }

    /** The last drawn picture, the size of the surface view. */
    @Volatile var screen: Bitmap? = null
        /**
         * Only draw replaces it, allocating a new bitmap when the view size changes; being
         * volatile, other threads see the latest one.
         */
        private set

    fun updateLifecycle(state: LifecycleState) {
        // This takes the same lock as draw, so a state change waits for any draw in progress to
        // finish.
        synchronized(this) { this.state = state }
        when (state) {
            LifecycleState.Create -> {
                surfaceView.holder.addCallback(this)
                // the grid is drawn as soon as the size is known, before any frame
                surfaceView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> draw(frame) }
                // The consumer runs on the thread that delivers frames, so draw runs there too,
                // and it.data becomes the stored frame.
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
        // Written under the lock draw holds, so a running draw never sees the flag change midway.
        synchronized(this) { hasSurface = true }
        draw(frame)
    }

    /**
     * A new size is handled inside draw, which allocates a matching bitmap.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = draw(frame)

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(this) { hasSurface = false }
    }

    @Synchronized
    private fun draw(data: Acquisition?) {
        // Stored before the size check, so a frame that arrives before layout is still drawn once
        // the view has a size.
        frame = data
        val width = surfaceView.width
        val height = surfaceView.height
        if (width <= 0 || height <= 0) return
        // The bitmap is reused while its size matches; otherwise a new ARGB_8888 bitmap is created
        // and published through screen.
        val bitmap = screen?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { screen = it }
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        drawGrid(canvas, width.toFloat(), height.toFloat())
        val open = RuntimeConfig.openChannels
        // zoomed, the main traces take the top third and the zoom window of each the rest
        val zoomed = scope.acquisition.scaleMode == ScaleMode.Navigation
        // For example, a zoomed 600-pixel view gives the main traces 200 pixels and the zoom band
        // 400 pixels starting at y = 200.
        val mainHeight = if (zoomed) height / 3f else height.toFloat()
        // Channels indexed beyond the four colours, or whose type is not open, are skipped; a null
        // frame draws only the grid, math, references and overlays.
        data?.channels?.filter { it.index < colors.size && ChannelType.values()[it.index] in open }?.forEach {
            tracePaint.color = colors[it.index]
            canvas.drawPath(tracePath(it.main.waveform.toArray(), width.toFloat(), mainHeight), tracePaint)
            if (zoomed) canvas.drawPath(tracePath(zoomWindow(it.navigation.waveform.toArray()), width.toFloat(), height - mainHeight, mainHeight), tracePaint)
        }
        drawMathAndRefs(canvas, width.toFloat(), height.toFloat())
        cursorsAndPhaseScale.draw(canvas, width.toFloat(), height.toFloat())
        // The picture stays in screen even when it is not shown, and the next Resume or
        // surfaceCreated draws again and copies it.
        if (state != LifecycleState.Resume || !hasSurface) return
        val surface = surfaceView.holder
        // lockCanvas can return null when the surface is not ready; the frame then remains only in
        // the bitmap.
        val target = surface.lockCanvas() ?: return
        target.drawBitmap(bitmap, 0f, 0f, null)
        surface.unlockCanvasAndPost(target)
    }

    private val mathColor = context.resources.getColor(R.color.math_color, null)
    private val refColor = context.resources.getColor(R.color.ref_color, null)
    /**
     * Keyed by file path: the time of the last read and the samples read, or null if that read
     * failed.
     */
    private val refs = mutableMapOf<String, Pair<Long, ShortArray?>>()

    /**
     * The Math trace (zero at mid-screen; the spectrum from the bottom) while Math is on, and each
     * open Ref channel's stored waveform, re-read at most once a second.
     */
    private fun drawMathAndRefs(canvas: Canvas, width: Float, height: Float) {
        val (low, high) = options.levelRange()
        val math = MathModel.instance
        val samples = if (!math.isOn) null else if (math.mathType == MATHTYPE.FFT) {
            // FFT values are raised by low, so zero sits at the bottom; other math values are
            // raised by the range midpoint, so zero is mid-screen. Both are clamped to the Short
            // range. With a range of 0..255, a math value of 0 becomes 127 and a spectrum value of
            // 0 stays 0.
            math.spectrum?.let { s -> ShortArray(s.size) { (s[it] + low).coerceIn(-32768, 32767).toShort() } }
        } else math.waveform?.let { w -> ShortArray(w.size) { (w[it] + (low + high) / 2).coerceIn(-32768, 32767).toShort() } }
        tracePaint.color = mathColor
        samples?.let { canvas.drawPath(tracePath(it, width, height), tracePaint) }
        tracePaint.color = refColor
        val now = System.currentTimeMillis()
        listOf(ChannelType.Ref1, ChannelType.Ref2, ChannelType.Ref3, ChannelType.Ref4).filter { it in RuntimeConfig.openChannels }.forEach { type ->
            val path = Storage.getInstance().getRef(type.ordinal - ChannelType.Ref1.ordinal) ?: return@forEach
            // A cached entry younger than 1000 ms is reused; otherwise the file is read again,
            // even when the previous read failed.
            val ref = refs[path]?.takeIf { now - it.first < 1000 } ?: (now to readRef(path)).also { refs[path] = it }
            ref.second?.let { canvas.drawPath(tracePath(it, width, height), tracePaint) }
        }
    }

    /** Under scoped storage a reference is the Downloads copy that the save made. */
    private fun readRef(path: String): ShortArray? = try {
        (if (isScopedStorage()) UriFileUtils.openExternalInputStream("refdefault", File(path).name) else File(path).inputStream())
            ?.use { WavFile.read(it) }
    } catch (e: IOException) {
        // A failed read draws nothing for that reference until the next re-read a second later.
        null
    }

    private fun drawGrid(canvas: Canvas, width: Float, height: Float) {
        val columns = options.horizontalGrids()
        val (low, high) = options.levelRange()
        // Rows are the level range divided by the codes per grid, with any remainder truncated.
        val rows = ((high - low) / options.countPerGrid()).toInt()
        // Lines are placed up to width - 1 so the last one stays inside the bitmap.
        for (i in 0..columns) canvas.drawLine(i * (width - 1) / columns, 0f, i * (width - 1) / columns, height, gridPaint)
        for (j in 0..rows) canvas.drawLine(0f, j * (height - 1) / rows, width, j * (height - 1) / rows, gridPaint)
    }

    /** The samples of the model's navigation window, which spans the same share of the record. */
    private fun zoomWindow(samples: ShortArray): ShortArray {
        val window = scope.acquisition.navigation()
        val points = scope.acquisition.pointCount().toDouble()
        // For example, a 10000-point record with a window starting at point 2500 and 1000 points
        // long, over 2000 samples, takes samples 500..699.
        val start = (window.startPoint() / points * samples.size).toInt()
        val count = (window.pointCount() / points * samples.size).toInt().coerceAtLeast(2)
        // The start is pulled back so the whole window fits in the samples, and at least two
        // samples are requested so the path has a segment.
        val from = start.coerceIn(0, (samples.size - count).coerceAtLeast(0))
        return samples.copyOfRange(from, (from + count).coerceAtMost(samples.size))
    }

    /** AD codes of the level range run from the bottom to the top of the band [top, top + height]. */
    private fun tracePath(samples: ShortArray, width: Float, height: Float, top: Float = 0f): Path {
        val (low, high) = options.levelRange()
        val path = Path()
        samples.forEachIndexed { i, sample ->
            val x = if (samples.size > 1) i * width / (samples.size - 1) else 0f
            // low maps to the band's bottom and high to its top. For example, band top 200, height
            // 400, range 0..256 and sample 64 give y = 500.
            val y = top + height - (sample - low) * height / (high - low)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        return path
    }
}
