/*
 * Converts between bytes and 16-bit samples, low byte first; an odd trailing byte is dropped.
 */
package com.melvilor.tranheadset.weigth

/**
 * 16 位 PCM 小端字节与 short 互转
 */
object ValueUtils {

    @JvmStatic
    fun toShortArray(data: ByteArray): ShortArray {
        val shorts = ShortArray(data.size / 2)
        for (i in shorts.indices) {
            // The low byte is masked and the high byte sign-extended, so {0x34, 0x12} gives 0x1234
            // and {0xFF, 0xFF} gives -1.
            shorts[i] = ((data[2 * i].toInt() and 0xff) or (data[2 * i + 1].toInt() shl 8)).toShort()
        }
        return shorts
    }

    @JvmStatic
    fun toByteArray(data: ShortArray): ByteArray {
        val bytes = ByteArray(data.size * 2)
        for (i in data.indices) {
            bytes[2 * i] = data[i].toByte()
            bytes[2 * i + 1] = (data[i].toInt() shr 8).toByte()
        }
        return bytes
    }

    @JvmStatic
    fun Int2Bytes_LE(value: Long): ByteArray {
        // Keeps the low 32 bits, low byte first, so 0x1020 gives 20 10 00 00.
        return byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())
    }
}
