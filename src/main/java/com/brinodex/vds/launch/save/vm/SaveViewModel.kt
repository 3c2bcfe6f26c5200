/*
 * Connects the save screen to SaveController, Storage and RuntimeConfig. File names are the date
 * plus a four-digit sequence taken from the controller's per-format file count. saveChannel
 * advances that count only after a save whose name matches the current count. saveAllChannels runs
 * it for every open channel and gathers results until each channel has answered.
 */
package com.brinodex.vds.launch.save.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import channels.isChannelOpen
import channels.isRefChannel
import com.brinodex.base.ChannelType
import com.brinodex.plugin.vdsSave.SaveFormat
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.save.model.SaveController
import com.brinodex.vds.utils.UriFileUtils
import persist.Storage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SaveViewModel : ViewModel() {
    private val saveRepository = SaveController.getInstance()
    private val storage = Storage.getInstance()
    private val dateFormat = SimpleDateFormat("yyMMdd", Locale.getDefault())
    private val runtimeConfig = RuntimeConfig

    fun onChannelChanged(type: ChannelType) {}

    private fun extensionFor(format: SaveFormat): String = when (format) {
        SaveFormat.Csv -> ".csv"
        SaveFormat.Wav -> ".wav"
    }

    /**
     * Reads the count without changing it, so repeated calls return the same name until
     * saveChannel advances the count.
     */
    fun buildFileName(format: SaveFormat): String {
        val baseDate = dateFormat.format(Date())
        // A file count of 7 gives a name ending in 0007; counts above 9999 make the name longer.
        val sequence = String.format("%04d", saveRepository.getFileCount(format))
        return baseDate + sequence
    }

    fun buildFileNames(format: SaveFormat, count: Int): List<String> {
        val baseDate = dateFormat.format(Date())
        val start = saveRepository.getFileCount(format)
        // A file count of 7 and a count of 3 give endings 0007, 0008 and 0009; a count of 0 gives an
        // empty list.
        return (0 until count).map {
            val seq = String.format("%04d", start + it)
            baseDate + seq
        }
    }

    fun getAvailableChannels(): List<ChannelType> {
        return runtimeConfig.openChannels
    }

    fun isDemoMode(): Boolean {
        return runtimeConfig.workMode == RuntimeConfig.WorkMode.Demo
    }

    /**
     * Returns the muted flag, which DeviceScope.setupDevice sets to whether the last connection
     * succeeded.
     */
    fun isAutoSaveEnabled(): Boolean {
        return runtimeConfig.isMuted
    }

    fun getSaveFormat(): SaveFormat {
        return saveRepository.saveFormat
    }

    fun setSaveFormat(saveFormat: SaveFormat) {
        saveRepository.setSaveFormat(saveFormat)
    }

    fun getSaveDepth(): Int {
        return saveRepository.saveDepth
    }

    fun setSaveDepth(count: Int) {
        saveRepository.setSaveDepth(count)
    }

    fun attachScopeListener() {
        saveRepository.attachScopeListener()
    }

    fun saveChannel(context: Context, channel: ChannelType, fileName: String, callback: (Int, String) -> Unit) {
        val format = getSaveFormat()
        saveRepository.save(channel, fileName) { code ->
            if (code != 2 && fileName == buildFileName(format)) {
                saveRepository.setFileCount(saveRepository.getFileCount(format) + 1, format)
            }
            callback(code, fileName + (extensionFor(format)))
        }
    }

    fun saveChannelData(context: Context, channel: ChannelType, refIndex: Int, callback: (Int, String) -> Unit) {
        if (channel.isRefChannel) {
            // Ref channels map to stored slots by their offset from Ref1, so Ref1 reads slot 0;
            // with no stored data the method returns without calling the callback.
            val refData = storage.getRef(channel.ordinal - ChannelType.Ref1.ordinal) ?: return
            storage.setRef(refIndex, refData)
            // Labels are one-based, so refIndex 0 reports R1.
            callback(0, "R${refIndex + 1}")
        } else {
            var success = true
            // The controller returns a map whose first key says whether its first value, the file
            // name, is ready now or arrives later.
            val result = saveRepository.saveReference(channel, refIndex) { code ->
                callback(code, "R${refIndex + 1}")
                if (code != 0) {
                    success = false
                }
            }
            // On success the file is recorded for the slot; after any nonzero code the file, if it
            // exists, is deleted.
            val saveCallback: (String) -> Unit = { fileName ->
                if (success) {
                    storage.setRefFile(refIndex, fileName)
                } else {
                    val file = File(fileName)
                    if (file.exists()) file.delete()
                }
            }
            if (result.keys.first()) {
                saveCallback(result.values.first())
            } else {
                // The callback waits in UriFileUtils until something supplies the file name, and
                // success is read at that moment.
                UriFileUtils.pendingStringCallback = saveCallback
            }
        }
    }

    fun saveAllChannels(context: Context, callback: (List<Pair<Int, String>>) -> Unit) {
        val openChannels = RuntimeConfig.openChannels.filter { it.isChannelOpen }
        if (openChannels.isEmpty()) {
            callback(emptyList())
            return
        }
        val result = mutableListOf<Pair<Int, String>>()
        val fileNames = buildFileNames(getSaveFormat(), openChannels.size)
        result.clear()
        // Results are added in completion order, not channel order, and the callback runs once,
        // when the last save answers; a save that never answers leaves it uncalled.
        openChannels.forEachIndexed { index, channel ->
            saveChannel(context, channel, fileNames[index]) { code, saved ->
                result.add(code to saved)
                if (result.size == openChannels.size) callback(result)
            }
        }
    }
}
