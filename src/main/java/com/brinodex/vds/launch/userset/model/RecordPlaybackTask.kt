/*
 * Plays back a record file on its own thread, looping until the manager's playing flag is cleared.
 * Each pass reads one record's four channel slots in the order RecordManager writes them, rebuilds
 * a ChannelFrame per enabled channel, pushes the batch to DeviceScope and positions the file for
 * the next pass. In normal mode each record also restores its channel settings and timebase
 * through the UI thread, and then playback advances. In offsets mode the same record is re-read
 * every pass, and settings are restored only while needsRefresh is set. When the loop ends, the
 * file is closed and any temp copy is deleted.
 */
package com.brinodex.vds.launch.userset.model

import android.app.Activity
import android.content.Context
import com.brinodex.instr.isScopedStorage
import com.brinodex.instr.scope.Coupling
import com.brinodex.instr.scope.PixelMapper
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.util.Bounds
import com.brinodex.util.UnitType
import com.brinodex.util.channelOffset
import com.brinodex.util.clamp
import com.brinodex.util.lookupValue
import com.brinodex.util.sleep
import com.brinodex.vds.launch.ShortFileIo
import com.brinodex.vds.launch.channel.vm.ChannelManageVM
import com.brinodex.vds.launch.mainActivity.vm.BottomMenuScaleVM
import com.brinodex.vds.launch.scope.DeviceScope
import frames.ChannelFrame
import frames.FrameBatch
import wavedata.AdData
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile

/**
 * Implements () -> Unit so it can be passed straight to thread(block = ...). sum is the record
 * count from the file header, and context must be an Activity because UI updates are posted
 * through runOnUiThread.
 */
class RecordPlaybackTask(
    private val manager: RecordManager,
    private val callbackCurrent: (Int) -> Unit,
    private val recordData: RandomAccessFile,
    private val context: Context,
    private var sum: Int,
    private val tempFile: File?,
    private val channelManageVM: ChannelManageVM,
    private val bottomMenuScaleVM: BottomMenuScaleVM,
) : () -> Unit {

    override fun invoke() {
        // playing is volatile in the manager, so a stopPlayback from another thread is seen here
        // at the start of the next pass.
        while (manager.playing) {
            // A seek asked by resetToIndex is made before the next record is read.
            val seekTo = manager.pendingSeek
            // Record 0 sits right after the 12-byte header and every other record at its index
            // times 33000; for example, record 3 is at 99000.
            if (seekTo >= 0) {
                // Cleared here so each requested seek runs only once.
                manager.pendingSeek = -1
                manager.recordIndex = seekTo
                recordData.seek(if (seekTo == 0) 12L else seekTo * 33000L)
            }
            // Normal mode: offsetsReady stays false from startPlayback until setWaveformOffsets
            // turns it on.
            if (!manager.offsetsReady) {
                //为了获取进度条当前位置的偏移量，进度条需要借助回调函数来实现
                callbackCurrent(manager.recordIndex)
                for (channel in 0 until 4) {
                    // The stored channel number goes into the frame; the slot position, not this
                    // number, picks the channel view model.
                    val channelNum = recordData.readInt()
                    val channelEnabled = recordData.readBoolean()
                    // enabled is set directly from this worker thread, while the other settings
                    // are posted to the UI thread.
                    channelManageVM.channels[channel].enabled.set(channelEnabled)
                    if (channelEnabled) {
                        val scaleIndex = recordData.readInt()
                        val offsetIndex = recordData.readInt()
                        val inverted = recordData.readBoolean()
                        val coupling = recordData.readInt()
                        val unit = recordData.readInt()
                        val limitIndex = recordData.readInt()
                        val rangeIndex = recordData.readInt()
                        val probeVoltIndex = recordData.readInt()
                        val probeCurrIndex = recordData.readInt()
                        // Recorded waveform position, used both as the frame's offset and to shift
                        // each sample below.
                        val waveformOffset = recordData.readInt()
                        //直接更新相关的数据
                        (context as Activity).runOnUiThread {
                            applyChannelState(
                                channelManageVM,
                                channel,
                                scaleIndex,
                                offsetIndex,
                                inverted,
                                coupling,
                                unit,
                                limitIndex,
                                rangeIndex,
                                probeVoltIndex,
                                probeCurrIndex,
                                waveformOffset
                            )
                        }
                        // Probe and gain go into the rebuilt frame exactly as stored.
                        val probe = recordData.readDouble()
                        val gain = recordData.readFloat()
                        val offset = recordData.readLong()
                        // The horizontal offset is stored per channel, so it is posted once for
                        // every enabled channel of the record.
                        context.runOnUiThread { setTimebaseOffset(offset) }//设置时基偏移
                        // The count is checked against the bytes left before anything is read, so
                        // an out-of-range count ends the task with EOFException instead of reading
                        // past the file.
                        val shortsLength = readShortsLength()
                        // The byte count is twice the sample count, since each sample is a 2-byte
                        // short.
                        val ss = ShortFileIo.readShorts(shortsLength * 2, recordData.channel)
                        // In normal mode the recorded level limit bounds the shifted samples.
                        val limit = recordData.readInt()
                        val (min1, max1) = -limit to limit
                        // Each sample is shifted by the channelOffset of the recorded offset and
                        // clamped to the recorded limit. With limit = 100, a sample of 90 shifted by
                        // 20 becomes 100.
                        val rawSS = IntArray(ss.size) {
                            (ss[it] + waveformOffset.channelOffset).clamp(
                                min1,
                                max1
                            )
                        }
                        val min = recordData.readInt()
                        val max = recordData.readInt()
                        val min1MS = recordData.readInt()
                        val max1MS = recordData.readInt()
                        val xScale = recordData.readFloat()
                        val yScale = recordData.readFloat()

                        // The unshifted samples back the pixel mapper, and the shifted, clamped
                        // copy is passed to the frame separately.
                        val mainData = AdData.Builder(ss.size).buildWith(ss)
                        val screenRange = Bounds.Pixels(min, max)
                        val dataRange = Bounds.Values(min1MS, max1MS)
                        val pixels =
                            PixelMapper(mainData, screenRange, dataRange, xScale, yScale)
                        val frame = ChannelFrame(
                            channelNum,
                            waveformOffset,
                            pixels,
                            pixels,
                            probe,
                            rawSS,
                            gain
                        )
                        manager.waveforms.add(frame)
                    }
                }
                // The record's timebase goes only to the bottom menu; the batch below is tagged
                // with the device's current timebase index.
                val timeBaseIndex = recordData.readInt()
                (context as Activity).runOnUiThread { setBottomScaleOnUi(bottomMenuScaleVM, timeBaseIndex) }
                DeviceScope.pushChannelFrames(
                    FrameBatch(
                        manager.waveforms,
                        DeviceScope.scope.horizontal.timeBaseIndex,
                        ScaleMode.Normal
                    )
                )
                // Cleared right after the push so this record's frames are not carried into the
                // next batch.
                manager.waveforms.clear()
                manager.recordIndex += 1
                // With sum 3, reading record 1 makes recordIndex 2 and seeks to 66000. Reading
                // record 2 makes it 3, which equals sum, so playback wraps to offset 12 and index
                // 0.
                if (sum != manager.recordIndex) recordData.seek((manager.recordIndex * 33000).toLong())
                else {
                    //这一步播放完波形，为了循环播放，所以文件指针Position设置回去
                    recordData.seek(12)
                    manager.recordIndex = 0
                }
            } else {
                // Offsets mode: the record at recordIndex is re-read and pushed on every pass
                // without advancing, so the display keeps receiving the same record.
                for (channel in 0 until 4) {
                    val channelNum = recordData.readInt()
                    val channelEnabled = recordData.readBoolean()
                    // Enablement and the settings below are applied only on the first pass after
                    // needsRefresh was set; on later passes the view model values are left as they
                    // are.
                    if (manager.needsRefresh) channelManageVM.channels[channel].enabled.set(
                        channelEnabled
                    )
                    if (channelEnabled) {
                        val scaleIndex = recordData.readInt()
                        val offsetIndex = recordData.readInt()
                        val inverted = recordData.readBoolean()
                        val coupling = recordData.readInt()
                        val unit = recordData.readInt()
                        val limitIndex = recordData.readInt()
                        val rangeIndex = recordData.readInt()
                        val probeVoltIndex = recordData.readInt()
                        val probeCurrIndex = recordData.readInt()
                        val waveformOffset = recordData.readInt()
                        if (manager.needsRefresh) {
                            (context as Activity).runOnUiThread {
                                applyChannelStateOnUi(
                                    channelManageVM,
                                    channel,
                                    scaleIndex,
                                    offsetIndex,
                                    inverted,
                                    coupling,
                                    unit,
                                    limitIndex,
                                    rangeIndex,
                                    probeVoltIndex,
                                    probeCurrIndex,
                                    waveformOffset
                                )
                            }
                            // Also writes the recorded waveform position into this channel's entry
                            // of the manager's vertical-offset LiveData.
                            context.runOnUiThread { updateVerticalOffset(manager, channel, waveformOffset) }
                        }
                        val probe = recordData.readDouble()
                        val gain = recordData.readFloat()
                        val offset = recordData.readLong()
                        if (manager.needsRefresh) (context as Activity).runOnUiThread { applyHorizontalOffset(offset, manager) }
                        val shortsLength = readShortsLength()
                        val ss = ShortFileIo.readShorts(shortsLength * 2, recordData.channel)
                        // The recorded limit is read and dropped; this mode clamps to the device's
                        // current level range instead.
                        recordData.readInt()
                        val limit = DeviceScope.scope.options.levelRange().second
                        val (min1, max1) = -limit to limit
                        val rawSS = IntArray(ss.size) {
                            (ss[it] + waveformOffset.channelOffset).clamp(
                                min1,
                                max1
                            )
                        }
                        val min = recordData.readInt()
                        val max = recordData.readInt()
                        val min1MS = recordData.readInt()
                        val max1MS = recordData.readInt()
                        val xScale = recordData.readFloat()
                        val yScale = recordData.readFloat()
                        val mainData = AdData.Builder(ss.size).buildWith(ss)
                        val screenRange = Bounds.Pixels(min, max)
                        val dataRange = Bounds.Values(min1MS, max1MS)
                        val pixels = PixelMapper(mainData, screenRange, dataRange, xScale, yScale)
                        val frame = ChannelFrame(
                            channelNum,
                            waveformOffset,
                            pixels,
                            pixels,
                            probe,
                            rawSS,
                            gain
                        )
                        manager.waveforms.add(frame)
                    }
                }
                val timeBaseIndex = recordData.readInt()
                if (manager.needsRefresh) (context as Activity).runOnUiThread { setBottomScale(bottomMenuScaleVM, timeBaseIndex) }
                DeviceScope.pushChannelFrames(
                    FrameBatch(
                        manager.waveforms,
                        DeviceScope.scope.horizontal.timeBaseIndex,
                        ScaleMode.Normal
                    )
                )
                manager.waveforms.clear()
                // Seeks back to the start of the same record, at index times 33000, or at 12 for
                // record 0.
                if (manager.recordIndex != 0) recordData.seek((manager.recordIndex * 33000).toLong())
                else {
                    //这一步播放完波形，为了循环播放，所以文件指针Position设置回去
                    recordData.seek(12)
                    manager.recordIndex = 0
                }
                // Cleared only after the whole record, so every channel and the timebase of this
                // record get the refresh.
                manager.needsRefresh = false
            }
            sleep(manager.playbackPollMs)
        }
        // Cleanup once playing is false: the file is closed, the counters are reset and, under
        // scoped storage, the temp copy is deleted.
        recordData.close()
        sum = 0
        manager.recordIndex = 0
        if (isScopedStorage()) tempFile?.delete()
    }

    /**
     * Reads the sample count and checks that count × 2 bytes remain in the file. The product is
     * taken as a Long so a large count cannot overflow. Example: a count of 1000 needs 2000 bytes
     * left after the count itself.
     */
    private fun readShortsLength(): Int {
        val length = recordData.readInt()
        if (length < 0 || length.toLong() * 2 > recordData.length() - recordData.filePointer) {
            throw EOFException("Record data length out of range: $length")
        }
        return length
    }

    /**
     * Sets the device's horizontal offset to the entry that lookupValue picks from offsetList for
     * the recorded offset.
     */
    private fun setTimebaseOffset(offset: Long) {
        DeviceScope.scope.horizontal.setOffset(lookupValue(DeviceScope.scope.horizontal.offsetList, offset))
    }

    private fun setBottomScale(vm: BottomMenuScaleVM, timeBaseIndex: Int) {
        vm.setScaleIndex(timeBaseIndex)
    }

    /**
     * Does the same as setTimebaseOffset, then publishes the offset the device actually took to
     * temporaryHorWaveformOffset. Setting a LiveData value needs the main thread, which is why the
     * caller posts this through runOnUiThread.
     */
    private fun applyHorizontalOffset(offset: Long, manager: RecordManager) {
        DeviceScope.scope.horizontal.setOffset(lookupValue(DeviceScope.scope.horizontal.offsetList, offset))
        manager.temporaryHorWaveformOffset.value = DeviceScope.scope.horizontal.offset
    }

    /**
     * Changes the list held by the LiveData in place and assigns it again so observers are
     * notified. The LiveData must already hold a list, or the !! throws.
     */
    private fun updateVerticalOffset(manager: RecordManager, channel: Int, newOffset: Int) {
        val offsets = manager.temporaryVerWaveformOffset.value!!
        offsets[channel] = newOffset
        manager.temporaryVerWaveformOffset.value = offsets
    }

    private fun setBottomScaleOnUi(vm: BottomMenuScaleVM, timeBaseIndex: Int) {
        vm.setScaleIndex(timeBaseIndex)
    }

    /**
     * Copies one recorded channel's settings into its view model. Coupling ordinal 0 maps to DC
     * and any other value to AC; unit 0 maps to V and any other value to A.
     */
    private fun applyChannelStateOnUi(
        viewmodel: ChannelManageVM,
        channel: Int,
        scaleIndex: Int,
        offsetIndex: Int,
        inverted: Boolean,
        coupling: Int,
        unit: Int,
        limitIndex: Int,
        rangeIndex: Int,
        probeVoltIndex: Int,
        probeCurrIndex: Int,
        waveformOffset: Int
    ) {
        viewmodel.apply {
            val channelVM = channels[channel]
            channelVM.scaleIndex.set(scaleIndex)
            channelVM.offsetIndex.set(offsetIndex)
            channelVM.inverted.set(inverted)
            channelVM.coupling.set(if (coupling == 0) Coupling.DC else Coupling.AC)
            channelVM.unit.set(if (unit == 0) UnitType.V else UnitType.A)
            channelVM.limitIndex.set(limitIndex)
            channelVM.rangeIndex.set(rangeIndex)
            channelVM.probeVoltIndex.set(probeVoltIndex)
            channelVM.probeCurrIndex.set(probeCurrIndex)
            // The recorded waveform position sets the channel's shift.
            channelVM.waveformShift.setShift(waveformOffset)
        }
    }

    companion object {
        /**
         * Uses the same mapping as applyChannelStateOnUi; the normal-mode branch calls this one,
         * also through the UI thread.
         */
        private fun applyChannelState(
            viewmodel: ChannelManageVM,
            channel: Int,
            scaleIndex: Int,
            offsetIndex: Int,
            inverted: Boolean,
            coupling: Int,
            unit: Int,
            limitIndex: Int,
            rangeIndex: Int,
            probeVoltIndex: Int,
            probeCurrIndex: Int,
            waveformOffset: Int
        ) {
            viewmodel.apply {
                val channelVM = channels[channel]
                channelVM.scaleIndex.set(scaleIndex)
                channelVM.offsetIndex.set(offsetIndex)
                channelVM.inverted.set(inverted)
                channelVM.coupling.set(if (coupling == 0) Coupling.DC else Coupling.AC)
                channelVM.unit.set(if (unit == 0) UnitType.V else UnitType.A)
                channelVM.limitIndex.set(limitIndex)
                channelVM.rangeIndex.set(rangeIndex)
                channelVM.probeVoltIndex.set(probeVoltIndex)
                channelVM.probeCurrIndex.set(probeCurrIndex)
                channelVM.waveformShift.setShift(waveformOffset)
            }
        }
    }
}
