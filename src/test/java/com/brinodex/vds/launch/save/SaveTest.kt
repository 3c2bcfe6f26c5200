/*
 * Tests saving scope channels through SaveViewModel into real files under PlainStorageRule. Each
 * test injects samples with DeviceScope.pushChannelFrames and then saves. The written WAV and CSV
 * files are read back through the save service's paths to check samples, headers and names. Result
 * codes are checked as well: 0 for a save, 1 for the name "a/b", and 2 for Math or for a save
 * while recording.
 */
package com.brinodex.vds.launch.save

import com.brinodex.base.ChannelType
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.WaveTrace
import com.brinodex.plugin.vdsSave.SaveFormat
import com.brinodex.vds.MainScreen
import com.brinodex.vds.PlainStorageRule
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.save.vm.SaveViewModel
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.widget.WaveformPanel
import com.carscope.scope.R
import frames.ChannelFrames
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import persist.Storage
import scopechannel.pixelVoltage
import waveform.WaveData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Saving through SaveViewModel/SaveController into real files (plain storage, Android 10). */
@RunWith(RobolectricTestRunner::class)
class SaveTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These getters look the values up again on every use instead of keeping one copy.
     */
    private val service get() = DeviceScope.vdsInstrument.plugins().saveService()
    private val offset get() = DeviceScope.scope.getChannels()[0].offset()

    @get:Rule
    val plainStorage = PlainStorageRule()

    /**
     * Sample array i becomes channel i, with the same trace as both of its traces.
     */
    private fun push(vararg samples: ShortArray) = DeviceScope.pushChannelFrames(ChannelFrames(
        samples.mapIndexed { i, s -> ChannelData(i, WaveTrace(WaveData(s)), WaveTrace(WaveData(s))) }, 12, ScaleMode.Normal))

    /**
     * If the callback has not run by the time saveChannel returns, the pair stays (-1, "").
     */
    private fun save(vm: SaveViewModel, ch: ChannelType, name: String): Pair<Int, String> {
        var result = -1 to ""
        vm.saveChannel(context, ch, name) { code, saved -> result = code to saved }
        return result
    }

    private fun wavSamples(file: File): ShortArray {
        val bytes = file.readBytes()
        // ISO_8859_1 maps each byte to one char, so string indices equal byte offsets.
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("RIFF") && text.substring(8, 12) == "WAVE")
        // Skipping 8 bytes passes the "data" tag and its 4-byte size, which leaves the
        // little-endian 16-bit samples.
        val data = text.indexOf("data") + 8
        val out = ShortArray((bytes.size - data) / 2)
        ByteBuffer.wrap(bytes, data, bytes.size - data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    @Test
    fun savesChannelAsWavAndCsvAndRefusesBadSaves() {
        // The samples sit 10 above, at and 25 below the channel offset.
        val samples = shortArrayOf((offset + 10).toShort(), offset.toShort(), (offset - 25).toShort())
        push(samples)
        val vm = SaveViewModel()
        vm.setSaveFormat(SaveFormat.Wav)
        val name = vm.buildFileName(SaveFormat.Wav)
        assertEquals(0 to "$name.wav", save(vm, ChannelType.CH1, name))
        val wav = service.createSaveFile(name)
        assertArrayEquals(samples, wavSamples(wav))
        // The WAV file also carries the channel's position and scale index as text.
        assertTrue(String(wav.readBytes(), Charsets.ISO_8859_1).contains("ChannelInfo(position=$offset, scaleIndex=${DeviceScope.scope.getChannels()[0].scaleIndex()}"))
        // The next generated name sorts after the one just used.
        assertTrue(vm.buildFileName(SaveFormat.Wav) > name)

        vm.setSaveFormat(SaveFormat.Csv)
        assertEquals(0 to "c1.csv", save(vm, ChannelType.CH1, "c1"))
        val rows = service.createSaveFile("c1").readLines()
        assertTrue(rows.contains("Channel,CH1") && rows.contains("Coupling,DC"))
        val values = rows.dropWhile { !it.startsWith("Time(s)") }.drop(1).map { it.split(",")[1].toDouble() }
        val volts = DeviceScope.scope.getChannels()[0].pixelVoltage()
        // CSV volts are (code - offset) × pixelVoltage, which gives 10, 0 and -25 codes' worth.
        assertArrayEquals(doubleArrayOf(10 * volts, 0.0, -25 * volts), values.toDoubleArray(), 1e-9)
        val referLevel = rows.first { it.startsWith("ReferLevel,") }.substringAfter(",").toDouble()
        // ReferLevel is the voltage of one grid, that is pixelVoltage × countPerGrid.
        assertEquals(volts * DeviceScope.scope.options.countPerGrid(), referLevel, 1e-9)

        assertEquals(1, save(vm, ChannelType.CH1, "a/b").first)
        assertEquals(2, save(vm, ChannelType.Math, "m").first)
        channelutil.recordingActive = true
        assertEquals(2, save(vm, ChannelType.CH2, "r").first)
        channelutil.recordingActive = false
    }

    @Test
    fun savesAllOpenChannelsUnderConsecutiveNames() {
        push(*Array(4) { ch -> ShortArray(5) { (offset + ch * 10 + it).toShort() } })
        val vm = SaveViewModel()
        vm.setSaveFormat(SaveFormat.Wav)
        // Five names are asked for, the four channels use the first four, and the fifth must then
        // be the next name generated.
        val names = vm.buildFileNames(SaveFormat.Wav, 5)
        var results: List<Pair<Int, String>>? = null
        vm.saveAllChannels(context) { results = it }
        assertEquals(names.take(4).map { 0 to "$it.wav" }, results)
        (0 until 4).forEach { ch -> assertEquals((offset + ch * 10).toShort(), wavSamples(service.createSaveFile(names[ch]))[0]) }
        assertEquals(names[4], vm.buildFileName(SaveFormat.Wav))
    }

    @Test
    fun saveAllAnswersWithMathOpen() {
        push(ShortArray(4))
        RuntimeConfig.setChannelEnabled(ChannelType.Math, true)
        var results: List<Pair<Int, String>>? = null
        try {
            SaveViewModel().saveAllChannels(context) { results = it }
        } finally {
            RuntimeConfig.setChannelEnabled(ChannelType.Math, false)
        }
        // With Math open, the callback still reports five results.
        assertEquals(5, results?.size)
    }

    @Test
    fun saveAllAnswersEmptyWithNoChannelOpen() {
        val main = listOf(ChannelType.CH1, ChannelType.CH2, ChannelType.CH3, ChannelType.CH4)
        val selected = RuntimeConfig.selectedChannel
        main.forEach { RuntimeConfig.setChannelEnabled(it, false) }
        var results: List<Pair<Int, String>>? = null
        try {
            SaveViewModel().saveAllChannels(context) { results = it }
        } finally {
            main.forEach { RuntimeConfig.setChannelEnabled(it, true) }
            RuntimeConfig.selectedChannel = selected
        }
        // With no channel open, the callback still runs, with an empty list.
        assertEquals(emptyList<Pair<Int, String>>(), results)
    }

    @Test
    fun storesChannelIntoReferenceSlotAndCopiesSlots() {
        val samples = ShortArray(4) { (offset + 7 * it).toShort() }
        push(ShortArray(4), samples)
        val vm = SaveViewModel()
        var result: Pair<Int, String>? = null
        // Slot indices are zero-based, while the returned labels start at R1.
        vm.saveChannelData(context, ChannelType.CH2, 1) { code, slot -> result = code to slot }
        assertEquals(0 to "R2", result)
        val path = Storage.getInstance().getRef(1)!!
        assertEquals(service.createRefFile(1).path, path)
        assertArrayEquals(samples, wavSamples(File(path)))

        // Saving Ref2, which is slot index 1, into slot index 3 points R4 at the same file path.
        vm.saveChannelData(context, ChannelType.Ref2, 3) { code, slot -> result = code to slot }
        assertEquals(0 to "R4", result)
        assertEquals(path, Storage.getInstance().getRef(3))
    }

    @Test
    fun savePanelSavesAllOpenChannelsWithOneResultToast() {
        val screen = MainScreen()
        push(*Array(4) { ch -> ShortArray(3) { (offset + ch * 10 + it).toShort() } })
        SaveViewModel().setSaveFormat(SaveFormat.Wav)
        // The names are taken before the save so they match what the panel will use.
        val names = SaveViewModel().buildFileNames(SaveFormat.Wav, 4)
        screen.tapSavePage(0)
        val panel = screen.shown<WaveformPanel>()
        screen.tap(panel.requireView(), context.getString(R.string.save_all_channels))
        screen.tap(panel, R.id.panel_ok)
        screen.await("saved") { ShadowToast.getTextOfLatestToast() != null }
        val done = context.getString(R.string.save_done)
        // The single toast holds one result line per file, joined by newlines.
        assertEquals(names.joinToString("\n") { context.getString(R.string.save_result, "$it.wav", done) }, ShadowToast.getTextOfLatestToast())
        names.forEachIndexed { ch, name -> assertEquals((offset + ch * 10).toShort(), wavSamples(service.createSaveFile(name))[0]) }
        screen.close()
    }
}
