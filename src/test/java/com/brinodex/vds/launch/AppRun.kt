package com.brinodex.vds.launch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import com.brinodex.vds.launch.graph.WaveformSurfaceManager
import com.carscope.scope.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Not a test: starts the app under Robolectric as Android does (VdsApp from the manifest, the
 * launcher SplashActivity, then the MainActivity it opens), lets it run and writes a screenshot.
 * The class name matches none of Surefire's default includes, and it is skipped unless
 * -Dapp.run=true. See README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    companion object {
        @BeforeClass @JvmStatic
        fun onlyWhenAsked() = assumeTrue("set -Dapp.run=true", System.getProperty("app.run") == "true")
    }

    @Test
    fun run() {
        System.getProperty("app.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no launcher activity in the manifest", launch)
        System.getProperties().stringPropertyNames().filter { it.startsWith("app.extra.") }.forEach {
            launch!!.putExtra(it.removePrefix("app.extra."), System.getProperty(it))
        }
        // the launcher hands on to the activity it starts, as the system would
        var activity: Activity = Robolectric.buildActivity(activityClass(launch!!.component!!.className), launch).setup().get()
        shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let { next ->
            activity = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        }
        // the app's worker threads (device or demo frames) run in real time, the main looper in steps
        val end = System.currentTimeMillis() + Duration.ofSeconds(System.getProperty("app.idleSeconds", "3").toLong()).toMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        println("APP started ${activity.javaClass.name} extras=${activity.intent.extras?.keySet()?.toList()}")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PixelCopy result", PixelCopy.SUCCESS, result)
        composeSurface(activity, bitmap)

        val file = File(System.getProperty("app.screenshot", "target/app-run.png"))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("APP screenshot ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
    }

    /**
     * A SurfaceView's picture is not part of the window: where the window shows the black of the
     * screen behind it, put the waveform picture, as the compositor would.
     */
    private fun composeSurface(activity: Activity, bitmap: Bitmap) {
        val manager = runCatching { ReflectionHelpers.getField<WaveformSurfaceManager>(activity, "waveformSurfaceManager") }.getOrNull()
        val screen = manager?.let { synchronized(it) { it.screen?.copy(Bitmap.Config.ARGB_8888, false) } } ?: return // not while a frame is drawn
        val at = IntArray(2).also { activity.findViewById<SurfaceView>(R.id.waveform_surfaceView).getLocationInWindow(it) }
        for (y in 0 until minOf(screen.height, bitmap.height - at[1])) for (x in 0 until minOf(screen.width, bitmap.width - at[0])) {
            if (bitmap.getPixel(x + at[0], y + at[1]) == Color.BLACK) bitmap.setPixel(x + at[0], y + at[1], screen.getPixel(x, y))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<Activity>
}
