package storage

import api.ScopeModelInterface
import com.brinodex.instr.scope.ChannelData
import com.brinodex.instr.scope.PixelMapper
import com.brinodex.util.Bounds
import frames.ChannelFrame
import function.Consumer
import wavedata.AdData
import java.io.File

/** A stored recording as the file lists show it. */
class UserSetItem(val name: String, val path: String)

/** Where recordings come from and go: the scope's latest channel waveforms and the record folder. */
interface WaveformSource {
    /** The latest waveform of channel [ch], or null while it shows none. */
    fun channelWaveform(ch: Int): ChannelFrame?
    fun saveDirectory(): File

    /** [files] as items, or the save directory's files when null; newest first. */
    fun listItems(files: List<File>?): List<UserSetItem>
}

class ScopeWaveformSource(private val dir: File, private val scope: ScopeModelInterface) : WaveformSource {
    @Volatile
    private var latest: List<ChannelData> = emptyList()

    init {
        scope.onWaveformChange(Consumer { latest = it.data.channels })
    }

    override fun channelWaveform(ch: Int): ChannelFrame? {
        val data = latest.firstOrNull { it.index == ch } ?: return null
        val channel = scope.getChannels()[ch]
        val limit = scope.options.levelRange().second
        val codes = data.main.waveform.toArray()
        val samples = ShortArray(codes.size) { (codes[it] - channel.offset()).toShort() }
        val width = scope.options.horizontalGrids() * scope.options.pixelsPerGrid()
        val mapper = PixelMapper(AdData(samples), Bounds.Pixels(0, width), Bounds.Values(-limit, limit), 1f, 1f)
        return ChannelFrame(ch, channel.offset(), mapper, mapper, channel.probeValue(), IntArray(codes.size) { codes[it].toInt() }, 1f)
    }

    override fun saveDirectory(): File = File(dir, "record").apply { mkdirs() }

    override fun listItems(files: List<File>?): List<UserSetItem> =
        (files ?: saveDirectory().listFiles()?.sortedByDescending { it.lastModified() }.orEmpty())
            .map { UserSetItem(it.nameWithoutExtension, it.path) }
}
