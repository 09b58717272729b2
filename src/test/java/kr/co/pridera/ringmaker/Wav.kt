/*
 * Writes a 44-byte RIFF header followed by little-endian samples: 0.1 s at 44100 Hz gives 4410
 * samples and 8820 data bytes.
 */
package kr.co.pridera.ringmaker

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

// writes a mono 16-bit WAV of a sine tone
fun wav(file: File, seconds: Double, rate: Int = 44100): File {
    val count = (seconds * rate).toInt()
    val bytes = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The fields are PCM format 1, one channel, byte rate rate × 2, block align 2 and 16 bits.
    bytes.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(count * 2)
    repeat(count) { bytes.putShort((sin(it * 0.06) * 12000).toInt().toShort()) }
    file.parentFile.mkdirs()
    file.writeBytes(bytes.array())
    return file
}
