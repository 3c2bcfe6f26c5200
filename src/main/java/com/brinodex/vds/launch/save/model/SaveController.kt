/*
 * Saves oscilloscope channel or math waveforms to WAV or CSV files and to numbered reference slots
 * through the plugin save service, and downloads reference files over HTTP. A save call checks the
 * channel and name, stores the callback, builds format-specific header info from the scope
 * measure, channel and math state, then creates a writer whose SaveListener turns the outcome into
 * a result code. Scope channels are filled by handing the writer to the scope's requestData, while
 * math data is pushed into the writer directly by fillMathSamples. Under scoped storage files are
 * first written to the app's external files directory and copied to the MediaStore on success. The
 * shared instance comes from getInstance, and building it resets file counters from an earlier
 * day.
 */
package com.brinodex.vds.launch.save.model

import android.os.Environment
import bufferutil.forEachSample
import channelutil.isRecording
import channelutil.isScopeChannel
import com.brinodex.base.ChannelType
import com.brinodex.base.GraphMode
import com.brinodex.instr.InstrContextLog
import com.brinodex.instr.isScopedStorage
import com.brinodex.instr.scope.ChannelDataReceiver
import com.brinodex.instr.scope.ChannelDataWriter
import com.brinodex.instr.scope.ScopeDevice
import com.brinodex.plugin.vdsSave.CsvChannelInfo
import com.brinodex.plugin.vdsSave.SaveFormat
import com.brinodex.plugin.vdsSave.SaveListener
import com.brinodex.plugin.vdsSave.WavSaveInfo
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceHostLog
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.utils.UriFileUtils
import measureutil.horizontalOffset
import measureutil.timePerPoint
import measureutil.triggerMode
import measureutil.voltFactor
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ShortBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constructor is private, so the shared instance from getInstance is the one whose init block
 * resets counters and registers the settings observer.
 */
class SaveController private constructor() {

    /**
     * The save service lazy is already resolved inside init, while the math lazies wait until a
     * math save or math header is first built.
     */
    private val saveServiceLazy = lazy { DeviceScope.vdsInstrument.plugins().saveService() }
    private val mathSettingsLazy = lazy { DeviceScope.vdsInstrument.plugins().mathSettings() }
    private val mathModelLazy = lazy { MathModel.instance }
    /**
     * The callback of the latest save or saveReference; each writer's listener keeps the one of
     * the save that made it.
     */
    private var callback: ((Int) -> Unit)? = null

    // Result codes passed to the callback
    private val resultSuccess = 0
    /**
     * Only save reports this code, when the service flags the file name.
     */
    private val resultInvalidName = 1
    private val resultFail = 2

    /**
     * Only the lazies above and getter-only properties are usable here. Fields declared below
     * are still null while this block runs.
     */
    init {
        // The file counters restart at 1 on a new day
        if (saveService.getWavDate() != todayDateKey) {
            setFileCount(1, SaveFormat.Wav)
        }
        if (saveService.getCsvDate() != todayDateKey) {
            setFileCount(1, SaveFormat.Csv)
        }
        // Each settings change writes the service's current format and depth back through this
        // controller's setters, which pass them straight to the same service.
        saveService.observeSettings {
            setSaveFormat(saveService.getSaveFormat())
            setSaveDepth(saveService.getSaveDepth())
        }
    }

    private val saveService get() = saveServiceLazy.value
    /**
     * Read from DeviceScope on every access rather than kept in a field.
     */
    private val scope get() = DeviceScope.scope
    private val mathModel get() = mathModelLazy.value
    private val mathSettings get() = mathSettingsLazy.value

    /**
     * Adapts the service's SaveListener to an Int result: under scoped storage a successful temp
     * file is copied to the MediaStore under fileName, a failed file is deleted in either storage
     * mode, and the callback gets resultSuccess or resultFail.
     */
    private fun listener(callback: ((Int) -> Unit)?): SaveListener = object : SaveListener {
        override fun onSaveFinished(success: Boolean, fileName: String?, file: File?) {
            if (isScopedStorage()) {
                if (success && file != null && fileName != null) {
                    UriFileUtils.copyTempToMediaStore(file, fileName, file.name)
                }
            }
            if (!success && file != null && file.exists()) {
                file.delete()
            }
            callback?.invoke(if (success) resultSuccess else resultFail)
        }

        override fun onSaveStarted() {
        }
    }


    /**
     * Drives the writer directly: onStart, then one channel at index 0 spanning all math samples,
     * then onComplete.
     */
    private fun fillMathSamples(
        mathModel: MathModel,
        writer: ChannelDataWriter
    ) {
        writer.onStart()
        mathModel.mathData()?.let { v ->
            val samplesMath = ShortArray(v.samples().size)
            // Normal mode copies each value, other graph modes double it, e.g. 300 becomes 600;
            // toShort keeps the low 16 bits of the result.
            if (RuntimeConfig.graphMode === GraphMode.Normal) {
                forEachSample(v.samples()) { index: Int, value: Int ->
                    samplesMath[index] = value.toShort()
                }
            } else {
                forEachSample(v.samples()) { index: Int, value: Int ->
                    samplesMath[index] = (value * 2).toShort()
                }
            }
            // wrap shares samplesMath without copying, so the writer reads the filled array from
            // position 0 to its length.
            val shortBuffer = ShortBuffer.wrap(samplesMath)


            writer.onChannelBegin(v.samples().size, 0)
            writer.onChannelData(shortBuffer)
            writer.onChannelEnd(0)
            writer.onComplete()
        }
    }


    /**
     * Requires math data, since the !! throws when mathData is null; saveWav and saveReference
     * both check for it before calling.
     */
    private fun buildMathSaveInfo(): WavSaveInfo {
        val triggerMode = triggerMode(scope.measure)

        val mathData = mathModel.mathData()!!
        val baseSamplingSettings = mathData.header().sampling()

        // FFT takes its point window from the math model's FFT range, every other math type from
        // the scope measure's window; position and scale index each fill two argument slots.
        return if (mathModel.mathType == MATHTYPE.FFT) {

            WavSaveInfo.FftInfo(
                mathModel.position(),
                mathSettings.scaleIndex(),
                mathSettings.unit(),
                mathModel.fftPointCount(),
                mathModel.fftStartPoint(),
                baseSamplingSettings.sampleRate(),
                baseSamplingSettings.timeBase(),
                mathModel.position(),
                mathSettings.scaleIndex(),
                triggerMode
            )

        } else {
            WavSaveInfo.MathInfo(
                mathModel.position(),
                mathSettings.scaleIndex(),
                mathSettings.unit(),
                scope.measure.pointCount(),
                scope.measure.startPoint(),
                baseSamplingSettings.sampleRate(),
                baseSamplingSettings.timeBase(),
                mathModel.position(),
                mathSettings.scaleIndex(),
                triggerMode
            )
        }
    }

    /**
     * channelIndex indexes getChannels directly; callers pass the ChannelType ordinal.
     */
    private fun buildWavChannelInfo(channelIndex: Int): WavSaveInfo.ChannelInfo {
        val info = scope.getChannels()[channelIndex]

        val triggerMode = triggerMode(scope.measure)
        // Navigation mode saves the navigation view's point window, every other mode the main
        // measure window.
        val (totalPointNumber, totalStartPoint) =
            if (RuntimeConfig.graphMode === GraphMode.Navigation) {
                Pair(scope.measure.navigation().pointCount(), scope.measure.navigation().startPoint())
            } else {
                Pair(scope.measure.pointCount(), scope.measure.startPoint())
            }

        InstrContextLog.Trg.logd("buildWavScopeChannelSaveInfo:${info.coupling()}")

        // The volts-scale argument is the position of the channel's volts per division in the
        // options list; indexOf gives -1 when that value is not listed.
        return WavSaveInfo.ChannelInfo(
            info.offset(),
            info.scaleIndex(),
            info.coupling(),
            scope.options.voltScales().indexOf(info.voltsPerDiv()),
            totalPointNumber,
            totalStartPoint,
            0,
            1000,
            0f,
            info.offset(),
            info.scaleIndex(),
            triggerMode
        )
    }


    /**
     * Channels that are neither scope channels nor Math, and Math without math data, write nothing
     * and report resultFail, as saveReference does.
     */
    private fun saveWav(curChannel: ChannelType, filename: String) {

        println("channel-saveWav-${curChannel}")
        // The enum ordinal serves both as the index into the scope's channels and as the writer's
        // file index.
        val fileIndex = curChannel.ordinal
        // Scoped storage writes a temp file in the app's external files directory for the listener
        // to copy; otherwise the service chooses the file.
        val file: File = if (isScopedStorage()) {
            File(UriFileUtils.externalFilesDir, "${filename}.wav")
        } else {
            saveService.createSaveFile(filename)
        }


        if (isScopeChannel(curChannel)) {
            val writer = saveService.createWavWriter(
                fileIndex,
                file,
                "refwave",
                buildWavChannelInfo(fileIndex),
                listener(callback)
            )

            // The scope feeds the writer, and the listener reports once the writer finishes.
            scope.requestData(writer)

        } else if (curChannel == ChannelType.Math && mathModel.mathData() != null) {
            val writer = saveService.createWavWriter(
                curChannel.ordinal,
                file, "refwave", buildMathSaveInfo(), listener(callback)
            )
            // Math data is written synchronously here instead of being requested from the scope.
            fillMathSamples(mathModel, writer)
        } else {
            callback?.invoke(resultFail)
        }
    }

    /**
     * Builds the CSV header: each product is divided by 1e12, e.g. timePerPoint 4e6 times
     * horizontalOffset 250 gives 1e9, which becomes 0.001.
     */
    private fun buildChannelInfo(channelIndex: Int): CsvChannelInfo {
        val info = scope.getChannels()[channelIndex]
        val triggerOffset = scope.measure.run {
            timePerPoint(this) * horizontalOffset(this) / 1e12
        }
        val triggerTime = scope.measure.run {
            offset() * timePerPoint(this) / 1e12
        }
        val referLevel = scope.measure.run {
            voltFactor(info) * scope.options.countPerGrid() / 1e12
        }

        return CsvChannelInfo(
            triggerTime,
            channelIndex,
            referLevel,
            info.coupling().name,
            info.scaleIndex(),
            triggerOffset,
            "s",
            info.voltsPerDiv().toInt()
        )
    }

    /**
     * An eight-digit integer of year, month and day, computed anew on each read so it can be
     * compared with the stored wav and csv dates.
     */
    private val todayDateKey: Int
        get() {
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            return simpleDateFormat.format(Date()).toInt()
        }

    /**
     * Follows saveWav's scope-channel path, but with a CSV writer and the buildChannelInfo header.
     */
    private fun saveCsv(curChannel: ChannelType, filename: String) {

        println("channel-saveCSV-${curChannel}")
        // Non-scope channels produce no CSV and report resultFail.
        if (!isScopeChannel(curChannel)) {
            callback?.invoke(resultFail)
        } else {
            val chIndex = curChannel.ordinal
            val file = if (isScopedStorage()) {
                File(UriFileUtils.externalFilesDir, "${filename}.csv")
            } else {
                saveService.createSaveFile(filename)
            }
            val writer = saveService.createCsvWriter(
                chIndex,
                file,
                "csvwave",
                buildChannelInfo(chIndex),
                listener(callback)
            )
            scope.requestData(writer)
        }
    }

    /**
     * Under scoped storage it first deletes the existing public RefN.wav; when that returns true,
     * or storage is not scoped, the nested save runs at once and the map holds true to its path.
     * Otherwise save is stored in UriFileUtils.pendingBoolToString and the map holds false to an
     * empty string.
     */
    fun saveReference(channel: ChannelType, refIndex: Int, callback: (Int) -> Unit): Map<Boolean, String> {
        val success = if (isScopedStorage()) {
            UriFileUtils.deleteMediaFile("refdefault", "Ref${refIndex + 1}.wav", UriFileUtils.DeleteType.Ref)
        } else {
            true
        }
        this.callback = callback


        // An argument of true reports resultFail and returns an empty string; only false goes on
        // to write.
        fun save(success: Boolean): String {
            if (success) {
                callback(resultFail)
            } else {
                // A recording channel, or Math without data, reports resultFail and falls through
                // to the empty string.
                if (isRecording(channel)) {
                    callback(resultFail)
                } else {
                    // refIndex is zero-based: slot 0 becomes Ref1.wav.
                    val file: File = if (isScopedStorage()) {
                        File(UriFileUtils.externalFilesDir, "Ref${refIndex + 1}.wav")
                    } else {
                        saveService.createRefFile(refIndex)
                    }
                    // Every non-Math channel goes to the scope writer here, whereas saveWav first
                    // checks isScopeChannel.
                    if (channel != ChannelType.Math) {
                        val writer = saveService.createWavWriter(
                            channel.ordinal,
                            file, "refdefault", buildWavChannelInfo(channel.ordinal), listener(callback)
                        )
                        scope.requestData(writer)

                        // Scoped storage returns the Downloads-relative path of the public copy,
                        // otherwise the file written.
                        return if (isScopedStorage()) "${
                            Environment.DIRECTORY_DOWNLOADS
                        }/smart/refdefault/Ref${refIndex + 1}.wav" else file.path
                    } else {
                        if (mathModel.mathData() != null) {
                            val writer = saveService.createWavWriter(
                                channel.ordinal,
                                file, "refdefault", buildMathSaveInfo(), listener(callback)
                            )
                            fillMathSamples(mathModel, writer)
                            return if (isScopedStorage()) "${
                                Environment.DIRECTORY_DOWNLOADS
                            }/smart/refdefault/Ref${refIndex + 1}.wav" else file.path
                        } else {
                            callback(resultFail)
                        }
                    }
                }
            }
            return ""
        }
        // save is called with false here, so it goes straight to writing.
        if (success) {
            return mapOf(true to save(false))
        } else {
            UriFileUtils.pendingBoolToString = ::save
        }
        return mapOf(false to "")
    }

    /**
     * Copies the URL body by GET with a 5 second connect timeout into the reference file for
     * index, returning its absolute path, or an empty string on IOException, which includes HTTP
     * error statuses that make connection.inputStream throw.
     */
    fun downloadReference(index: Int, urlStr: String): String {
        val localFile = saveService.createRefFile(index)
        var outputStream: FileOutputStream? = null
        var inputStream: BufferedInputStream? = null
        try {
            val connection = URL(urlStr).openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            inputStream = BufferedInputStream(connection.inputStream)

            // Parent directories and an empty file are created before the stream opens.
            if (!localFile.exists()) {
                // ensure the parent path exists
                val parentFile = localFile.parentFile!!
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                localFile.createNewFile()
            }

            // Reads in 4096-byte chunks until read returns -1 at end of stream, flushing each
            // chunk as it is written.
            val buf = ByteArray(4096)
            var length: Int
            outputStream = FileOutputStream(localFile)
            length = inputStream.read(buf)
            while (length != -1) {
                outputStream.write(buf, 0, length)
                outputStream.flush()
                length = inputStream.read(buf)
            }
            outputStream.flush()
            return localFile.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Each stream closes in its own try, so an error closing the output still lets the
            // input close.
            try {
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return ""
    }

    fun setSaveDepth(value: Int) {
        saveService.setSaveDepth(value)
    }

    fun setSaveFormat(saveFormat: SaveFormat) {
        saveService.setSaveFormat(saveFormat)
    }

    /**
     * Any format other than Wav updates the CSV counter.
     */
    fun setFileCount(value: Int, formatType: SaveFormat) {
        if (formatType == SaveFormat.Wav) {
            saveService.setWavCount(value)
        } else {
            saveService.setCsvCount(value)
        }
    }

    /**
     * Attaches a logging receiver to the scope current at call time.
     */
    fun attachScopeListener() {
        DeviceScope.scope.attachListener()
    }

    fun ScopeDevice.attachListener() {
        requestData(object : ChannelDataReceiver {
            // Enabled channels are captured once, when the receiver is created, so later enabling
            // changes do not alter what channels() returns.
            private val channelIndices = getChannels().enabledChannels()
            override fun channels(): List<Int> = channelIndices
            override fun onChannelBegin(channelDataLength: Int, channelIndex: Int) {
                DeviceHostLog.SerialDeep.logi("channelDataLength: $channelDataLength channelIndex:$channelIndex")
            }


            override fun onChannelData(data: ShortBuffer) {
                DeviceHostLog.SerialDeep.logi("data: ${data.remaining()}")
            }
        })
    }

    val saveDepth: Int get() = saveService.getSaveDepth()
    val saveFormat: SaveFormat get() = saveService.getSaveFormat()

    /**
     * Any format other than Wav reads the CSV counter, matching setFileCount.
     */
    fun getFileCount(formatType: SaveFormat): Int {
        return if (formatType == SaveFormat.Wav) {
            saveService.getWavCount()
        } else saveService.getCsvCount()
    }

    /**
     * A recording channel gets resultFail and an invalid name gets resultInvalidName before the
     * callback field is replaced or any date is stamped. The format is read from the service at
     * call time; WAV and CSV saves stamp today's date key before writing, so the init check keeps
     * the counter on the same day, and a CSV request for Math fails without stamping.
     */
    fun save(channel: ChannelType, fileName: String, callback: (Int) -> Unit) {

        if (isRecording(channel)) {
            callback(resultFail)
            return
        }

        val isInvalidName = saveService.containsInvalidChar(fileName)
        if (isInvalidName) {
            callback(resultInvalidName)
            return
        }

        this.callback = callback


        if (saveFormat == SaveFormat.Wav) {
            saveService.setWavDate(todayDateKey)
            saveWav(channel, fileName)
        } else {
            if (channel == ChannelType.Math) {
                callback(resultFail)
                return
            }
            saveService.setCsvDate(todayDateKey)
            saveCsv(channel, fileName)
        }


    }

    companion object {
        private var instance: SaveController? = null

        /**
         * Creates the controller on the first call and returns that same instance afterwards.
         */
        fun getInstance(): SaveController {
            if (instance == null) instance = SaveController()
            return instance!!
        }
    }
}
