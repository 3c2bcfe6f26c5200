/*
 * Records live channel waveforms into a file of fixed-size record slots and starts looped playback
 * of such files. It also holds the zoom and vertical scale factors used while playback holds one
 * record (offsetsReady). startRecording writes a 12-byte header, a UTF marker plus a record count,
 * then adds one record per poll on a background thread. Record 0 follows the header and each
 * record k ≥ 1 starts at k × 33000. startPlayback opens the file and hands it to a
 * RecordPlaybackTask thread, which reads the fields back in the same order. The playing,
 * offsetsReady, needsRefresh, recordIndex and pendingSeek fields are shared with that thread.
 */
package com.brinodex.vds.launch.userset.model

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.base.ChannelType
import channelutil.recordingActive
import com.brinodex.instr.isScopedStorage
import com.brinodex.util.sleep
import com.brinodex.vds.launch.ShortFileIo
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.mainActivity.vm.BottomMenuScaleVM
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.utils.UriFileUtils
import frames.ChannelFrame
import storage.UserSetItem
import storage.WaveformSource
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class RecordManager {

    companion object {
        private var instance: RecordManager? = null

        /**
         * Creates the shared instance on the first call and returns that same instance on every
         * later call.
         */
        fun obtain(): RecordManager {
            if (instance == null) {
                instance = RecordManager()
            }
            return instance!!
        }
    }

    //是否处于保存记录状态
    internal var saving: Boolean
        get() = recordingActive
        set(value) {
            // The flag lives in recordingActive, not in this class. The recording thread checks it
            // once per record, so clearing it ends the loop after the record in progress and its
            // sleep.
            recordingActive = value
        }
    //是否处于播放状态
    @Volatile
    internal var playing: Boolean = false
    //播放到记录的开始位置
    internal var recordIndex: Int = 0
    //设置该标志的目的是为了实时获取当前通道、偏移量的偏移量
    internal var offsetsReady = false
    //设置该值，目的是为了获取新的偏移量时，通道切换状态以及刷新状态需要进行一次
    internal var needsRefresh = false
    //resetToIndex 设置的记录，播放任务在下一次读取前跳到该记录；-1 表示无
    @Volatile
    internal var pendingSeek = -1

    /**
     * Assigned only by setWaveformOffsets. The playback task's offsets branch reads them, and that
     * branch runs only after the same call has turned offsetsReady on, so they are set before
     * first use.
     */
    internal lateinit var temporaryVerWaveformOffset: MutableLiveData<ArrayList<Int>>
    internal lateinit var temporaryHorWaveformOffset: MutableLiveData<Long>

    internal val recordPollMs: Long = 500L
    /**
     * Played records advance every 200 ms plus read time, while they were captured every 500 ms
     * plus write time.
     */
    internal val playbackPollMs: Long = 200L

    internal val waveformSource: WaveformSource =
        DeviceScope.vdsInstrument.plugins().waveformSource()

    /**
     * Scratch list the playback task fills with one frame per enabled channel, pushes as a batch
     * and clears before the next record.
     */
    internal val waveforms = arrayListOf<ChannelFrame>()

    /**
     * Horizontal zoom factor. It is 1 after resetScales and is multiplied by a timebase ratio on
     * each adjustZoomTo or zoomStep; only this class can change it.
     */
    var zoomScale = 1f
        private set
    /**
     * Per-channel vertical factor, reset to 1 and multiplied by a volt-scale ratio on each
     * accepted applyVertical step.
     */
    val verticalScales: MutableMap<ChannelType, Float> = mutableMapOf(
        ChannelType.CH1 to 1f,
        ChannelType.CH2 to 1f,
        ChannelType.CH3 to 1f,
        ChannelType.CH4 to 1f,
    )

    /**
     * Last volt-scale index reached by applyVertical for each channel. -1 means no step since the
     * last reset, so the first step can never match as a duplicate.
     */
    internal val verticalIndices: MutableMap<ChannelType, Int> = mutableMapOf(
        ChannelType.CH1 to -1,
        ChannelType.CH2 to -1,
        ChannelType.CH3 to -1,
        ChannelType.CH4 to -1,
    )

    /**
     * True only while playback runs in offsets mode, the only state in which the zoom and vertical
     * steps take effect.
     */
    val isActive: Boolean get() = playing && offsetsReady


    /**
     * Stores the LiveData targets and flips offsetsReady, so successive calls alternate between
     * entering and leaving offsets mode. Leaving also sets needsRefresh, which stays set through
     * normal playback, so the first record read after the next entry pushes its channel state and
     * offsets again. Either way the scale factors return to 1.
     */
    fun setWaveformOffsets(
        temporaryVerWaveformOffset: MutableLiveData<ArrayList<Int>>,
        temporaryHorWaveformOffset: MutableLiveData<Long>
    ) {
        this.temporaryVerWaveformOffset = temporaryVerWaveformOffset
        this.temporaryHorWaveformOffset = temporaryHorWaveformOffset
        offsetsReady = !offsetsReady
        if (!offsetsReady) needsRefresh = true
        resetScales()
    }

    /**
     * Maps a channel position 0–3 to CH1–CH4; any other value is treated as CH1.
     */
    fun setVerticalChannel(direction: Int, channelType: Int, value: Int) {
        val channelId = when (channelType) {
            0 -> ChannelType.CH1
            1 -> ChannelType.CH2
            2 -> ChannelType.CH3
            3 -> ChannelType.CH4
            else -> ChannelType.CH1
        }
        applyVertical(direction, channelId, value)
    }

    /**
     * Steps one channel's vertical factor by the ratio of two volt scales, and only in offsets
     * mode. Direction -1 targets index + 1 and any other direction targets index - 1. Example:
     * index 3 with direction -1 stores 4; if volt scales 4 and 3 were 2.0 and 1.0, a factor of 1
     * becomes 2.
     */
    fun applyVertical(direction: Int, channelType: ChannelType, index: Int) {
        if (!playing || !offsetsReady) return
        println("setVertical-当前$index")
        if (direction == -1) {
            val currentIndex = verticalIndices[channelType]
            // A repeated event for the step already stored is dropped; otherwise it would multiply
            // the factor a second time.
            if (currentIndex != null && currentIndex == index + 1) return
            verticalIndices[channelType] = index + 1
        } else {
            val currentIndex = verticalIndices[channelType]
            if (currentIndex != null && currentIndex == index - 1) return
            verticalIndices[channelType] = index - 1
        }
        val targetIndex = verticalIndices[channelType]!!
        println("setVertical-处理完$targetIndex")
        // The stored factor accumulates, so successive steps compound rather than replace each
        // other.
        val factor = verticalScales[channelType]!!
        verticalScales[channelType] =
            factor * (DeviceScope.scope.options.voltScales()[targetIndex] / DeviceScope.scope.options.voltScales()[index]).toFloat()
    }

    /**
     * Sets zoom and vertical factors back to 1 and forgets the stored indices. Called on each mode
     * toggle, on a seek and when playback stops.
     */
    private fun resetScales() {
        zoomScale = 1f
        verticalScales.forEach { (ch, _) -> verticalScales[ch] = 1f }
        verticalIndices.forEach { (ch, _) -> verticalIndices[ch] = -1 }
    }

    /**
     * Named by local time to the second, so two recordings started within the same second get the
     * same name.
     */
    private fun recordName(): String =
        "Record_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())

    /**
     * In offsets mode, multiplies zoomScale by the current timebase divided by the one at
     * openTimeBase, both in picoseconds. Example: a current 1000 ps against a target 500 ps
     * doubles the factor.
     */
    fun adjustZoomTo(openTimeBase: Int) {
        if (playing && offsetsReady) {
            //Horizontal openTimeBase为timebase对应的index
            val calLevel = DeviceScope.scope.options.timeBases()[DeviceScope.scope.horizontal.timeBaseIndex]
            val gear =
                DeviceScope.scope.options.timeBases()[openTimeBase]
            zoomScale *= (calLevel.valuePS().toDouble() / gear.valuePS()).toFloat()
        }
    }

    /**
     * Multiplies zoomScale by the neighbouring timebase divided by the current one. Type -1 looks
     * one index up and any other type looks one index down. At either end of the list the factor
     * stays as it is, and the device's own timeBaseIndex is not moved here.
     */
    fun zoomStep(type: Int) {
        if (!playing || !offsetsReady) return

        val scope = DeviceScope
        var curr = scope.scope.horizontal.timeBaseIndex
        if (type == -1) {
            curr += 1
            println("qqqq-Horizontal      $curr")
            if (curr <= scope.scope.options.timeBases().lastIndex) {
                val prev = scope.scope.options.timeBases()[curr]
                zoomScale *=
                    (prev.valuePS().toDouble() / scope.scope.options.timeBases()[scope.scope.horizontal.timeBaseIndex].valuePS()).toFloat()
            }
            println("data:放大      $zoomScale")
        } else {
            curr -= 1

            println("qqqq-Horizontal      $curr")
            if (curr >= 0) {
                val prev = scope.scope.options.timeBases()[curr]
                zoomScale *=
                    (prev.valuePS().toDouble() / scope.scope.options.timeBases()[scope.scope.horizontal.timeBaseIndex].valuePS()).toFloat()
            }
            println("data:缩小      ${zoomScale.toBigDecimal()}")
        }
    }

    /**
     * Opens a new record file, writes its header and starts a thread that adds one record per poll
     * until saving is cleared. callbackEnd is called on that thread with the final path.
     */
    fun startRecording(
        context: Context,
        channelManageVM: ChannelManageVM,
        callbackEnd: (path: String) -> Unit
    ) {
        saving = true
        var recordCount = 0
        val fileShortName = recordName() + RuntimeConfig.fileExtension
        // Under scoped storage the file goes first into the app's own files directory; otherwise
        // it goes straight into the waveform source's save directory.
        val filePath = if (isScopedStorage()) {
            "${context.getExternalFilesDir(null)?.absolutePath}/$fileShortName"
        } else {
            waveformSource.saveDirectory().path + "/" + fileShortName
        }

        ShortFileIo.resetFile(File(filePath))

        // writeUTF writes a 2-byte length and the 6 marker bytes, so the count that follows sits
        // at offset 8 and record 0 starts at 12.
        val recordData = RandomAccessFile(filePath, "rw")
        recordData.writeUTF("LAUNCH")
        recordData.writeInt(recordCount)

        thread {
            while (saving) {
                // Every poll writes all four channel slots, each starting with its channel number;
                // a disabled channel writes only that number and false.
                for (channel in 0 until 4) {
                    val frame = waveformSource.channelWaveform(channel)//获取通道波形
                    recordData.writeInt(channel)
                    if (frame != null) {
                        recordData.writeBoolean(true)//记录用到的通道
                        channelManageVM.apply {
                            recordData.writeInt(channels[channel].scaleIndex.get())
                            recordData.writeInt(channels[channel].offsetIndex.get())
                            recordData.writeBoolean(channels[channel].inverted.get())
                            // Coupling and unit are stored as enum ordinals, which playback reads
                            // back only as 0 or not 0.
                            recordData.writeInt(channels[channel].coupling.get()!!.ordinal)
                            recordData.writeInt(channels[channel].unit.get()!!.ordinal)
                            recordData.writeInt(channels[channel].limitIndex.get())
                            recordData.writeInt(channels[channel].rangeIndex.get())
                            recordData.writeInt(channels[channel].probeVoltIndex.get()!!)
                            recordData.writeInt(channels[channel].probeCurrIndex.get()!!)
                            recordData.writeInt(frame.position)
                        }
                        recordData.writeDouble(frame.probe)
                        recordData.writeFloat(frame.gain)
                        recordData.writeLong(DeviceScope.scope.horizontal.offset)
                        // The sample count comes before the samples so playback knows how many
                        // 2-byte values to read.
                        recordData.writeInt(frame.main.adData.copyData().size)
                        val ss = frame.main.adData.copyData()
                        ShortFileIo.writeShorts(ss, recordData.channel)
                        // Stores the upper bound of the level range. Normal playback clamps
                        // samples to ± this value, while offsets mode skips it and uses the
                        // device's current range.
                        recordData.writeInt(DeviceScope.scope.options.levelRange().second)
                        recordData.writeInt(frame.main.screenRange.min)
                        recordData.writeInt(frame.main.screenRange.max)
                        recordData.writeInt(frame.main.dataRange.min)
                        recordData.writeInt(frame.main.dataRange.max)
                        recordData.writeFloat(frame.main.xScale)
                        recordData.writeFloat(frame.main.yScale)
                    } else recordData.writeBoolean(false)//如果通道未启用，则不记录
                }
                //记录时间刻度
                recordData.writeInt(DeviceScope.scope.horizontal.timeBaseIndex)
                // The header count is rewritten after every record, so it matches the records
                // written so far at each point.
                recordCount += 1
                recordData.seek(8)
                recordData.writeInt(recordCount)

                // Each later record starts on a 33000-byte boundary: after record 0 (count 1)
                // writing resumes at 33000, and after record 1 at 66000. A record has to fit in
                // its slot because the next one starts at that fixed offset.
                recordData.seek((recordCount * 33000).toLong())//结束时停留在数据末尾，
                //记录间隔
                sleep(recordPollMs)
            }
            recordData.close()
            // On external storage the file is written in the app's own files directory and copied
            // out only after it is closed; the temp copy is then gone, so the Downloads entry's
            // path (what finds it for a rename) is reported instead.
            val savedPath = if (isScopedStorage() && UriFileUtils.copyTempToMediaStore(File(filePath), "record", fileShortName))
                UriFileUtils.listDownloadFiles("record").firstOrNull { it.name == fileShortName }?.path ?: filePath
            else filePath
            callbackEnd(savedPath)
        }
    }

    /**
     * 开始播放波形
     * callback是为了将当前播放的回调值传递到进度条
     */
    fun startPlayback(
        context: Context,
        filePath: String,
        viewModelStoreOwner: ViewModelStoreOwner,
        callbackCurrent: (Int) -> Unit,
        callbackMax: (Int) -> Unit
    ) {

        // Under scoped storage the chosen record is copied from the Downloads listing into a fixed
        // temp file in the app's files directory, and playback reads that copy. The task deletes
        // the copy when playback ends.
        var tempFile: File? = null
        val playbackPath = if (isScopedStorage()) {
            tempFile = File("${context.getExternalFilesDir(null)?.absolutePath}/temp${RuntimeConfig.fileExtension}")
            val fileShortName = try { File(filePath).name } catch (_: Exception) { filePath.substringAfterLast("/") }
            // If the copy to the temp file fails, playback returns before any state changes or
            // the live flow is stopped.
            UriFileUtils.copyExternalToTempFile(tempFile, "record", fileShortName)?.absolutePath ?: return
        } else {
            filePath
        }

        // Resets what the task reads before it starts: normal mode, no refresh, first record and
        // no pending seek.
        playing = true
        offsetsReady = false
        needsRefresh = false
        recordIndex = 0
        pendingSeek = -1

        DeviceScope.stopCurrentFlow()
        //根据文件路径，展示波形数据
        val channelManageVM = ViewModelProvider(viewModelStoreOwner).get(ChannelManageVM::class.java)
        val bottomMenuScaleVM = ViewModelProvider(viewModelStoreOwner).get(BottomMenuScaleVM::class.java)
        val recordData = RandomAccessFile(playbackPath, "rw")
        // Skips the marker, which leaves the pointer at the count and, after reading it, at record
        // 0.
        recordData.readUTF()

        val sum = recordData.readInt()
        // Reports the highest record index, so a file holding 5 records gives a range of 0 to 4.
        callbackMax(sum - 1)

        // From here the task owns the open file and closes it once playing goes false.
        thread(
            block = RecordPlaybackTask(
                manager = this,
                callbackCurrent = callbackCurrent,
                recordData = recordData,
                context = context,
                sum = sum,
                tempFile = tempFile,
                channelManageVM = channelManageVM,
                bottomMenuScaleVM = bottomMenuScaleVM
            )
        )
    }

    /**
     * 停止播放，停止播放后将进度设置为0
     */
    fun stopPlayback() {
        // The task sees this at its next loop check, so one more record may be pushed before it
        // closes the file.
        playing = false
        resetScales()
        DeviceScope.stopCurrentFlow()
    }

    fun stopRecording() {
        saving = false
    }

    /**
     * 获取录制文件列表。
     */
    fun getRecordFiles(): List<UserSetItem> {
        val saveFiles = if (isScopedStorage()) UriFileUtils.listDownloadFiles("record") else null
        return waveformSource.listItems(saveFiles)
    }

    /**
     * Only records the target. The seek itself happens on the task thread at the top of its next
     * pass, so only that thread moves the file pointer.
     */
    fun resetToIndex(index: Int) {
        resetScales()
        recordIndex = index
        // The task seeks to that record before its next read; needsRefresh makes it reapply that
        // record's channel state.
        pendingSeek = index
        needsRefresh = true
    }
}
