/*
 * Holds an Opus encoder and decoder for 16 kHz mono audio, created on first use by initOpus; each
 * instance keeps its own pair. Constant bit rate makes every 20 ms frame 16000 bit/s × 0.02 s ÷ 8
 * = 40 bytes.
 */
package com.melvilor.tranheadset.webrtc

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * 16 kHz 单声道 Opus，20 ms 一帧，CBR 16 kbit/s：每帧固定 40 字节
 * 编码在主线程和网络线程都会用到，所以加锁
 */
open class OpusCodec {
    private var encoder: OpusEncoder? = null
    private var decoder: OpusDecoder? = null

    @Synchronized
    fun initOpus(): Int {
        // Later calls find the encoder already built and return at once; the result is always 0.
        if (encoder == null) {
            encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                bitrate = 16000
                setUseVBR(false)
            }
            decoder = OpusDecoder(16000, 1)
        }
        return 0
    }

    @Synchronized
    fun opusEncoder(pcm: ShortArray, frameSize: Int): ByteArray {
        initOpus()
        val out = ByteArray(FRAME_BYTES)
        val size = encoder!!.encode(pcm, 0, frameSize, out, 0, out.size)
        return out.copyOf(size)
    }

    @Synchronized
    fun opusDecode(data: ByteArray, length: Int): ShortArray {
        initOpus()
        // 960 samples is 60 ms at 16 kHz; the output is trimmed to the number of decoded samples,
        // for example 320 for a 20 ms frame.
        val out = ShortArray(MAX_FRAME)
        val size = decoder!!.decode(data, 0, length, out, 0, MAX_FRAME, false)
        return out.copyOf(size)
    }

    companion object {
        const val FRAME_BYTES = 40
        private const val MAX_FRAME = 960
    }
}
