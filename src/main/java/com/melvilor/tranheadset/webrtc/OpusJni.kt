package com.melvilor.tranheadset.webrtc

/**
 * 左耳的编解码状态（提示音也用它）
 */
object OpusJni : OpusCodec()
