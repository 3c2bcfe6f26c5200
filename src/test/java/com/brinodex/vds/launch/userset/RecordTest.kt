/*
 * Runs Robolectric tests that record frames pushed into the shared DeviceScope to a file through
 * RecordManager, then check the file's byte layout, playback order, restored settings, seeking,
 * stopping, a failed start, zoom limits, the seek bar and the name dialog. The record helper
 * pushes one frame, then polls the record count in the file until that frame is written, so each
 * push becomes its own record. DeviceScope is one scope for all tests, so tearDown stops playback
 * and puts the channel scales back.
 */
package com.brinodex.vds.launch.userset

import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.DataEvent
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.WaveTrace
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.MainScreen
import com.brinodex.vds.PlainStorageRule
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.record.SaveRecordDialog
import com.brinodex.vds.launch.userset.model.RecordManager
import com.brinodex.vds.widget.FileSelectionPanel
import com.carscope.scope.R
import com.brinodex.vds.utils.UriFileUtils
import frames.ChannelFrames
import function.Consumer
import com.brinodex.impl.instr.scope.ScopeChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import waveform.WaveData
import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Recording frames to a "LAUNCH" file and playing it back through RecordManager (plain storage). */
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    /**
     * A new activity is built for each test instance; channels and acquisition are looked up again
     * on every access, from that activity and from the scope.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val channels get() = ViewModelProvider(activity).get(ChannelManageVM::class.java)
    /**
     * The cast exposes updateScaleIndex and timeBaseIndex, which the tests use to set the time
     * base and read it back.
     */
    private val acquisition get() = DeviceScope.scope.acquisition as com.brinodex.impl.instr.scope.AcquisitionUpdater
    private val recorder get() = RecordManager.obtain()

    @get:Rule
    val plainStorage = PlainStorageRule()

    @After
    fun tearDown() {
        // Stopping here keeps a playback left running by a test from feeding waveforms into the
        // next test.
        recorder.stopPlayback()
        // the scope is one for all tests: the channel scales played back go back to 1 V/div
        DeviceScope.scope.getChannels().list.forEach { (it as ScopeChannel).scaleIndex = DeviceScope.scope.options.voltScales().indexOf(1.0) }
    }

    /**
     * Each frame and channel gets six distinct codes starting at 200 + 10·channel + 3·frame. For
     * example, frame 1, channel 2 gives 223 to 228, and frame 0, channel 0 gives 200 to 205.
     */
    private fun codes(frame: Int, ch: Int) = ShortArray(6) { (200 + ch * 10 + frame * 3 + it).toShort() }

    /**
     * Each of the four channels gets the same codes for both of its traces.
     */
    private fun push(frame: Int) = DeviceScope.pushChannelFrames(ChannelFrames(
        (0 until 4).map { ChannelData(it, WaveTrace(WaveData(codes(frame, it))), WaveTrace(WaveData(codes(frame, it)))) }, 12, ScaleMode.Normal))

    /**
     * Polls every 20 ms. The assertion fails the test after 10 s instead of letting it hang.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Records [frames] frames, one per record, and returns the file the recorder reports. */
    private fun record(frames: Int): File {
        // The latch is released by the completion callback, which also supplies the path that is
        // returned. The file found by listing is used only to watch progress.
        val done = CountDownLatch(1)
        var path = ""
        val recorder = recorder
        // Frame 0 is already in the scope when recording starts. Each later frame is pushed only
        // after the count shows the one before it was written.
        push(0)
        recorder.startRecording(activity, channels) { path = it; done.countDown() }
        // The file being written is taken as the Record_ file whose name is last in string order.
        val file = recorder.waveformSource.saveDirectory().listFiles()!!.filter { it.name.startsWith("Record_") }.maxByOrNull { it.name }!!
        for (f in 1 until frames) {
            // writeUTF("LAUNCH") takes a 2-byte length plus 6 bytes, so the record count is the
            // int at byte 8. With frames = 2: push 0, start, wait for a count of 1, push 1, wait
            // for a count of 2, stop.
            waitFor { RandomAccessFile(file, "r").use { it.seek(8); it.readInt() } >= f }
            push(f)
        }
        waitFor { RandomAccessFile(file, "r").use { it.seek(8); it.readInt() } >= frames }
        recorder.stopRecording()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return File(path)
    }

    @Test
    fun recordingWritesTaggedRecordsOfChannelBlocks() {
        // Channel ch gets scale index 4 + ch, which must come back as the first settings int of
        // its block.
        channels.channels.forEachIndexed { ch, vm -> vm.scaleIndex.set(4 + ch) }
        val file = record(2)
        assertTrue(file.name.startsWith("Record_") && file.name.endsWith(".wav"))
        // Only the header and the first record are read. The record holds four channel blocks
        // followed by the time-base index.
        DataInputStream(file.inputStream()).use { input ->
            assertEquals("LAUNCH", input.readUTF())
            val count = input.readInt()
            // At least the two frames pushed must be recorded; more records are accepted.
            assertTrue(count >= 2)
            for (ch in 0 until 4) {
                assertEquals(ch, input.readInt())
                assertTrue(input.readBoolean())
                val settings = IntArray(2) { input.readInt() }
                assertEquals(4 + ch, settings[0])
                assertEquals(200, settings[1])
                input.skipBytes(1 + 4 * 6)
                assertEquals(200, input.readInt())
                assertEquals(1.0, input.readDouble(), 0.0)
                input.skipBytes(4 + 8)
                val n = input.readInt()
                val samples = ShortArray(n) { input.readShort() }
                // Samples are stored minus 200. For frame 0, channel 1 the codes 210 to 215 are
                // stored as 10 to 15.
                assertArrayEquals(ShortArray(6) { (codes(0, ch)[it] - 200).toShort() }, samples)
                assertEquals(400, input.readInt())
                input.skipBytes(4 * 4 + 4 * 2)
            }
            assertEquals(acquisition.timeBaseIndex(), input.readInt())
        }
        assertEquals(false, channelutil.recordingActive)
    }

    @Test
    fun playbackRestoresSettingsShowsRecordsInOrderAndSeeks() {
        // Time base 14 and channel 0 scale 3 are in force while recording. They are changed to 20
        // and 6 afterwards, so the later checks can only pass if playback restored the recorded
        // values.
        acquisition.updateScaleIndex(14)
        channels.channels[0].scaleIndex.set(3)
        val file = record(4)
        acquisition.updateScaleIndex(20)
        channels.channels[0].scaleIndex.set(6)

        val shown = CopyOnWriteArrayList<ShortArray>()
        // Collects channel 0's main waveform from every event the scope publishes during playback.
        val handle = DeviceScope.scope.onWaveformChange(Consumer { e: DataEvent -> shown += e.data.channels[0].main.waveform.toArray() })
        var last = -1
        recorder.startPlayback(activity, file.path, activity, {}, { last = it })
        // The last callback has already run when startPlayback returns. With four records its
        // index is at least 3.
        assertTrue(last >= 3)
        waitFor { shown.size >= 4 }
        assertEquals((0 until 4).map { codes(it, 0).toList() }, shown.take(4).map { it.toList() })
        // The restored scale and time base are checked only after the main looper is idled, so any
        // restore work queued there has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, channels.channels[0].scaleIndex.get())
        assertEquals(14, acquisition.timeBaseIndex())

        val seen = shown.size
        // After seeking to record 2, two new events are allowed, since a frame from before the
        // seek may still arrive.
        recorder.resetToIndex(2)
        waitFor { shown.size >= seen + 2 }
        assertTrue(shown.drop(seen).take(2).any { it.contentEquals(codes(2, 0)) })

        recorder.stopPlayback()
        // The first wait lets a frame in flight land. No growth over the next 500 ms shows
        // playback has stopped.
        Thread.sleep(300)
        val stopped = shown.size
        Thread.sleep(500)
        assertEquals(stopped, shown.size)
        handle.unsubscribe()
    }

    @Test
    fun failedTempCopyLeavesLiveStateAndZoomStepsStayInRange() {
        // SDK 35 takes the scoped-storage path, where a file that does not exist cannot be copied
        // to a temp file, so playback never starts.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        UriFileUtils.init(activity, activity.filesDir.path)
        recorder.startPlayback(activity, "/x/Record_missing.wav", activity, {}, {})
        assertFalse(recorder.playing)

        // Playing is forced on so that zoomStep acts without a real playback.
        recorder.playing = true
        recorder.setWaveformOffsets(MutableLiveData(arrayListOf(0, 0, 0, 0)), MutableLiveData(0L))
        // At the last time base a step of -1, and at the first a step of +1, must not move past
        // the ends, so zoomScale stays 1. From index 1 a step of +1 gives 0.5.
        acquisition.updateScaleIndex(DeviceScope.scope.options.timeBases().lastIndex)
        recorder.zoomStep(-1)
        acquisition.updateScaleIndex(0)
        recorder.zoomStep(1)
        assertEquals(1f, recorder.zoomScale)
        acquisition.updateScaleIndex(1)
        recorder.zoomStep(1)
        assertEquals(0.5f, recorder.zoomScale)
    }

    @Test
    fun playedRecordingShowsASeekBarThatSeeksUntilPlaybackEnds() {
        val file = record(3)
        val screen = MainScreen()
        screen.tapSavePage(2)
        screen.choose(screen.shown<FileSelectionPanel>(), file.name)
        // The seek bar is the last child added to the graph area.
        val bar = screen.activity.findViewById<ViewGroup>(R.id.graph_area).let { it.getChildAt(it.childCount - 1) as SeekBar }
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar covers record indexes 0 to count - 1, so three records give a max of 2.
        assertEquals(RandomAccessFile(file, "r").use { it.seek(8); it.readInt() } - 1, bar.max)
        screen.await("position shown") { bar.progress > 0 }
        assertFalse(recorder.needsRefresh)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A tap at x = 1 maps to progress 0, which asks the recorder to seek to record 0.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, bar.height / 2f, 0))
        }
        assertEquals(0, bar.progress)
        assertTrue(recorder.needsRefresh) // resetToIndex was asked for record 0
        // The back key ends playback and hides the bar.
        screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(recorder.playing)
        assertEquals(View.GONE, bar.visibility)
        screen.close()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    fun recordNameDialogShowsTheWholeDefaultName() {
        val screen = MainScreen()
        screen.tapSavePage(1)
        screen.tapSavePage(1)
        // The dialog arrives asynchronously after the second tap, so it is awaited rather than
        // expected at once.
        screen.await("recording named") { screen.activity.supportFragmentManager.fragments.any { it is SaveRecordDialog } }
        val name = screen.shown<SaveRecordDialog>().requireView().findViewById<TextView>(R.id.save_record_file_name)
        assertTrue(name.text.startsWith("Record_"))
        assertEquals(1, name.lineCount)
        screen.close()
    }
}
