/*
 * Turns raw audio bytes into packets to send. The input is padded to whole 640-byte frames, and
 * each frame is Opus-encoded at BaseApplication.codeHz. The encoded frames are then joined into
 * packets of tagTime frames each, with the last packet taking whatever remains.
 */
package com.melvilor.tranheadset.weigth

import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.webrtc.OpusJni

/**
 * Read on every call to calculateSendBleData, so changing it regroups packets from the next call
 * on.
 */
var tagTime = 6

fun calculateSendBleData(data: ByteArray): ArrayList<ByteArray> {
    var data = data
    // The last sample (two bytes) is repeated as padding, so data needs at least 2 bytes.
    val addByte = data.copyOfRange(data.size - 2, data.size)
    // pad up to a whole number of 640-byte frames
    if (data.size % 640 != 0) {
        // Counts two-byte copies: 1000 bytes leave 360 over, so 140 copies add 280 bytes to reach
        // 1280, which is two frames.
        val calculateSize = (640 - data.size % 640) / 2
        for (i in 0 until calculateSize) {
            data += addByte
        }
    }
    val totalSize = (Math.ceil((data.size / 640.0))).toInt()
    val mutableList = mutableListOf<ByteArray>()
    val backMutableList = ArrayList<ByteArray>()
    var tempMutableList = ByteArray(0)
    LOG.e(LOG.TAG_Send_Page, "tips length:${totalSize}")
    for (i in 0 until totalSize) {
        val startByte = (i * 640.0).toInt()
        var endByte = (startByte + 640.0).toInt()
        if (endByte > data.size) endByte = data.size
        if (endByte >= data.size) endByte = data.size
        val array = data.copyOfRange(startByte, endByte)
        mutableList.add(array)
        var byteData =
            OpusJni.opusEncoder(ValueUtils.toShortArray(array), BaseApplication.codeHz)
        LOG.e(LOG.TAG_Send_Page, "tips opus:${byteData.size}/$i : $totalSize")
        tempMutableList += byteData

        // group every tagTime encoded frames into one packet
        if ((i + 1) % tagTime == 0 || i == totalSize - 1) {
            LOG.e(
                LOG.TAG_Send_Page,
                "--------------------添加tips:$i" + "//" + tempMutableList.size
            )
            backMutableList.add(tempMutableList)
            tempMutableList = ByteArray(0)
        }
    }
    return backMutableList
}
