/*
 * Saves channel records as WAV or CSV files and keeps the save settings in a properties file.
 * SaveService hands out ChannelDataWriter objects. Each FileWriter collects the samples pushed to
 * it between onChannelBegin and onComplete, then writes them through its format's write and
 * reports to a SaveListener. WavFile writes a mono 16-bit RIFF file with the header text in a
 * LIST/INFO/ICMT chunk, and can read the data chunk back. Each settings change goes straight to
 * disk, and observers run only when the format or the depth changes.
 */
package com.brinodex.plugin.vdsSave

import api.ScopeModelInterface
import com.brinodex.instr.scope.ChannelDataWriter
import measureutil.timePerPoint
import scopechannel.volts
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.Properties

/**
 * Saves waveforms as files under [dir] and keeps the save settings (format, depth, the daily file
 * counters and their dates) in dir/save.properties.
 */
class SaveService(private val dir: File, private val scope: ScopeModelInterface) {
    private val settingsFile = File(dir, "save.properties")
    /**
     * Loaded once at construction; if the file is missing, every getter returns its default until
     * a setter writes a value.
     */
    private val settings = Properties().apply { if (settingsFile.exists()) settingsFile.inputStream().use { load(it) } }
    private val observers = mutableListOf<() -> Unit>()

    /**
     * A missing key and a value that is not an integer both give [default].
     */
    private fun int(key: String, default: Int) = settings.getProperty(key)?.toIntOrNull() ?: default

    /** Stores a setting; observers hear only of a value that changed. */
    private fun put(key: String, value: Any) {
        // Values are compared as strings, so setting 5 when "5" is stored writes nothing and
        // notifies no one.
        if (settings.getProperty(key) == value.toString()) return
        settings.setProperty(key, value.toString())
        dir.mkdirs()
        // The whole property set is rewritten on each change, after [dir] is created if needed.
        settingsFile.outputStream().use { settings.store(it, null) }
        // The list is copied before the loop, so a callback may register another observer while it
        // runs.
        if (key == "format" || key == "depth") observers.toList().forEach { it() }
    }

    fun observeSettings(callback: () -> Unit) {
        observers += callback
    }

    fun getWavDate(): Int = int("wavDate", 0)
    fun setWavDate(date: Int) = put("wavDate", date)
    fun getCsvDate(): Int = int("csvDate", 0)
    fun setCsvDate(date: Int) = put("csvDate", date)
    fun getWavCount(): Int = int("wavCount", 1)
    fun setWavCount(count: Int) = put("wavCount", count)
    fun getCsvCount(): Int = int("csvCount", 1)
    fun setCsvCount(count: Int) = put("csvCount", count)
    /**
     * A missing key gives Wav; a stored name that matches no SaveFormat makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    fun getSaveFormat(): SaveFormat = SaveFormat.valueOf(settings.getProperty("format") ?: SaveFormat.Wav.name)
    fun setSaveFormat(format: SaveFormat) = put("format", format.name)
    fun getSaveDepth(): Int = int("depth", 0)
    fun setSaveDepth(depth: Int) = put("depth", depth)

    /** Characters no file name may hold. */
    fun containsInvalidChar(name: String): Boolean = name.any { it in "\\/:*?\"<>|" || it < ' ' }

    /** The file a save of the current format writes: refwave/NAME.wav or csvwave/NAME.csv. */
    fun createSaveFile(name: String): File =
        if (getSaveFormat() == SaveFormat.Wav) file("refwave", "$name.wav") else file("csvwave", "$name.csv")

    /** The file of reference slot [index]: refdefault/Ref1.wav for slot 0. */
    fun createRefFile(index: Int): File = file("refdefault", "Ref${index + 1}.wav")

    /**
     * Creates the folder under [dir] on every call, so the returned file's parent exists before
     * anything is written.
     */
    private fun file(folder: String, name: String) = File(File(dir, folder).apply { mkdirs() }, name)

    fun createWavWriter(channelIndex: Int, file: File, folder: String, info: WavSaveInfo, listener: SaveListener): ChannelDataWriter =
        object : FileWriter(channelIndex, file, folder, listener) {
            // The WavSaveInfo's toString becomes the header text in the file's comment chunk.
            override fun write(out: DataOutputStream, samples: ShortArray) = WavFile.write(out, samples, info.toString())
        }

    fun createCsvWriter(channelIndex: Int, file: File, folder: String, info: CsvChannelInfo, listener: SaveListener): ChannelDataWriter =
        object : FileWriter(channelIndex, file, folder, listener) {
            override fun write(out: DataOutputStream, samples: ShortArray) {
                // The volts come from the channel at info.channelIndex.
                val volts = scope.getChannels()[info.channelIndex].volts(samples)
                // timePerPoint is scaled by 1e-12 to give the time step between rows.
                val seconds = timePerPoint(scope.measure) / 1e12
                val text = out.bufferedWriter()
                text.append("TriggerTime,${info.triggerTime}\nChannel,CH${info.channelIndex + 1}\nReferLevel,${info.referLevel}\n")
                text.append("Coupling,${info.coupling}\nScaleIndex,${info.scaleIndex}\nTriggerOffset,${info.triggerOffset}\n")
                text.append("VoltsPerDiv,${info.voltsPerDiv}\nTime(${info.timeUnit}),Value(V)\n")
                // Each row's time is measured from the trigger: with a step of 1e-6 and
                // triggerTime 2e-6, row 0 is -2e-6 and row 3 is 1e-6.
                volts.forEachIndexed { i, v -> text.append("${i * seconds - info.triggerTime},$v\n") }
                // The buffered writer sits above [out], and closing the DataOutputStream does not
                // flush it, so without this the last rows would be lost.
                text.flush()
            }
        }

    /** Gathers the samples it is handed and writes them to [file] once the acquisition is complete. */
    private abstract class FileWriter(
        private val channelIndex: Int,
        private val file: File,
        private val folder: String,
        private val listener: SaveListener,
    ) : ChannelDataWriter {
        /**
         * Starts empty, so data that arrives before any onChannelBegin still grows the buffer in
         * onChannelData.
         */
        private var samples = ShortBuffer.allocate(0)

        abstract fun write(out: DataOutputStream, samples: ShortArray)

        override fun channels(): List<Int> = listOf(channelIndex)

        override fun onStart() = listener.onSaveStarted()

        override fun onChannelBegin(channelDataLength: Int, channelIndex: Int) {
            // Sized to the announced length; a new channel begin drops the samples gathered so
            // far.
            samples = ShortBuffer.allocate(channelDataLength)
        }

        override fun onChannelData(data: ShortBuffer) {
            if (data.remaining() > samples.remaining()) {
                // Grows to exactly what is held plus what arrives: with 3 samples in a 4-slot
                // buffer and 5 arriving, the new buffer has 8 slots and the 3 are copied in first.
                samples = ShortBuffer.allocate(samples.position() + data.remaining()).put(samples.flip() as ShortBuffer)
            }
            samples.put(data)
        }

        override fun onComplete() {
            val ok = try {
                file.parentFile?.mkdirs()
                // Only the filled part, up to position, is written; array() works because allocate
                // gives a heap buffer.
                DataOutputStream(file.outputStream().buffered()).use { write(it, samples.array().copyOf(samples.position())) }
                true
            } catch (e: IOException) {
                false
            }
            // Called on success and on failure, with the folder tag rather than the file name.
            listener.onSaveFinished(ok, folder, file)
        }
    }
}

/** A mono 16-bit PCM WAV file whose LIST/INFO comment holds the save header. */
object WavFile {
    const val SAMPLE_RATE = 1_000_000

    fun write(out: DataOutputStream, samples: ShortArray, header: String) {
        // The comment gets a NUL terminator and is padded to an even length: 5 bytes become 6, and
        // 6 bytes become 8.
        val comment = header.toByteArray().let { if (it.size % 2 == 0) it + 0 + 0 else it + 0 }
        val listSize = 4 + 8 + comment.size
        out.writeBytes("RIFF")
        // The RIFF size counts everything after this field: "WAVE", the fmt chunk, the LIST chunk
        // and the data chunk. A 6-byte comment and 100 samples give 4 + 24 + 26 + 208 = 262.
        out.writeIntLE(4 + (8 + 16) + (8 + listSize) + (8 + samples.size * 2))
        out.writeBytes("WAVEfmt ")
        out.writeIntLE(16)
        // fmt fields in order: PCM format 1, one channel, SAMPLE_RATE, a byte rate of two bytes
        // per sample, block align 2, 16 bits.
        out.writeShortLE(1)
        out.writeShortLE(1)
        out.writeIntLE(SAMPLE_RATE)
        out.writeIntLE(SAMPLE_RATE * 2)
        out.writeShortLE(2)
        out.writeShortLE(16)
        out.writeBytes("LIST")
        out.writeIntLE(listSize)
        out.writeBytes("INFOICMT")
        out.writeIntLE(comment.size)
        out.write(comment)
        out.writeBytes("data")
        out.writeIntLE(samples.size * 2)
        samples.forEach { out.writeShortLE(it.toInt()) }
    }

    /** The samples of a file [write] made, or null when [input] holds no data chunk. */
    fun read(input: InputStream): ShortArray? {
        val bytes = ByteBuffer.wrap(input.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Skips the 12-byte RIFF header ("RIFF", size, "WAVE") and then walks the chunks by id and
        // size.
        var chunk = 12
        while (chunk + 8 <= bytes.limit()) {
            val size = bytes.getInt(chunk + 4)
            if (String(bytes.array(), chunk, 4, Charsets.ISO_8859_1) == "data") {
                // The count is capped by the bytes actually present, so a truncated file gives
                // fewer samples; an odd byte count drops the last byte.
                return ShortArray(minOf(size, bytes.limit() - chunk - 8) / 2) { bytes.getShort(chunk + 8 + 2 * it) }
            }
            // Moves on by the declared size with no pad byte, which matches [write] because every
            // chunk it writes has an even size.
            chunk += 8 + size
        }
        return null
    }

    /**
     * DataOutputStream writes big-endian, so each value is byte-reversed to get WAV's
     * little-endian order.
     */
    private fun DataOutputStream.writeIntLE(v: Int) = writeInt(Integer.reverseBytes(v))
    private fun DataOutputStream.writeShortLE(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
}
