package com.brinodex.vds.launch.usb

import adapter.IoAdapter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream

/**
 * The scope's USB transport: a command goes out as one line on the bulk OUT endpoint, the reply
 * is read from the bulk IN endpoint up to a short packet or a line end.
 */
class UsbIoAdapter(
    private val connection: UsbDeviceConnection,
    private val output: UsbEndpoint,
    private val input: UsbEndpoint,
) : IoAdapter {
    private var timeout = 1000

    override fun setTimeout(millis: Int) {
        timeout = millis
    }

    @Synchronized
    override fun query(command: String): String {
        val bytes = (command + "\n").toByteArray(Charsets.US_ASCII)
        connection.bulkTransfer(output, bytes, bytes.size, timeout)
        val reply = ByteArrayOutputStream()
        val packet = ByteArray(input.maxPacketSize)
        while (true) {
            val n = connection.bulkTransfer(input, packet, packet.size, timeout)
            if (n <= 0) break
            reply.write(packet, 0, n)
            if (n < packet.size || packet[n - 1] == '\n'.code.toByte()) break
        }
        return reply.toString("US-ASCII").trimEnd()
    }

    companion object {
        /** The scope's vendor-specific interface with a bulk endpoint each way, or null. */
        fun scopeInterface(device: UsbDevice) = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && it.endpointCount >= 2 }

        fun open(manager: UsbManager, device: UsbDevice): UsbIoAdapter? {
            val usbInterface = scopeInterface(device) ?: return null
            val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return null
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return null
            val connection = manager.openDevice(device) ?: return null
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close()
                return null
            }
            return UsbIoAdapter(connection, output, input)
        }
    }
}
