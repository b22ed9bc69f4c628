package com.melvilor.tranheadset.webrtc

/**
 * 右耳的编解码状态
 */
object OpusJni2 : OpusCodec()
