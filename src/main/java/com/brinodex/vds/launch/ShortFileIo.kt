/*
 * Recreates empty files and moves arrays of 16-bit values to and from a FileChannel in
 * ByteBuffer's default big-endian order.
 */
package com.brinodex.vds.launch

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class ShortFileIo {
    companion object {
        fun resetFile(file: File) {
            if (file.exists()) {
                if (file.canWrite()) {
                    file.delete()
                }
            }
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        fun readShorts(lens: Int, channel: FileChannel): ShortArray {
            val buffer = ByteBuffer.allocate(lens)
            channel.read(buffer)
            // An odd lens drops the last byte; bytes the channel did not fill read as zero.
            val shortArray = ShortArray(lens / 2)
            buffer.rewind()
            buffer.asShortBuffer().get(shortArray)
            return shortArray
        }

        fun writeShorts(data: ShortArray, channel: FileChannel) {
            val buffer = ByteBuffer.allocate(data.size * 2)
            // The short view fills the bytes without moving the buffer's position, so no flip is
            // needed before writing.
            buffer.asShortBuffer().put(data)
            channel.write(buffer)

        }
    }
}
