package link

import adapter.IoAdapter
import com.brinodex.vds.domain.DeviceContext
import com.brinodex.vds.domain.DeviceSession
import frames.channelData
import frames.publish

/**
 * Reads frames from a connected scope: the waveform of each displayed channel and, on extended
 * devices while a decode bus is on, that bus's decoded bytes.
 */
class DeviceLink(
    private val io: IoAdapter,
    private val context: DeviceContext,
    private val session: DeviceSession,
    private val isExtended: Boolean,
    private val busEnabled: () -> Boolean,
) {
    /** Reads one frame and pushes it into the scope model. */
    fun poll() {
        val model = context.instrumentation
        val channels = model.getChannels().enabledChannels().map { index ->
            val reply = io.query(":WAVeform:DATA? CH${index + 1}")
            val samples = reply.split(',').map { it.trim().toShort() }.toShortArray()
            channelData(index, samples)
        }
        model.publish(channels)
        if (isExtended && busEnabled()) {
            val source = context.scope.waveSource
            for (bus in listOf(source.bus1, source.bus2).filter { it.isEnabled }) {
                val reply = io.query(":BUS${bus.number}:DATA?")
                val bytes = reply.split(' ').filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()
                session.receivers.forEach { it.onReceive(bus.number, bytes) }
            }
        }
    }
}
