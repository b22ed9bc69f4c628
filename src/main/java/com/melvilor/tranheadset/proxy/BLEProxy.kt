/*
 * Wraps the BLE library's notify, write and read calls for one device on the BLEConstants.server
 * service. openBLENotify remembers each characteristic it subscribes to, so closeBLENotify can
 * stop them all and the next session starts with an empty set. Write results are filtered so that
 * callers see one success per call.
 */
package com.melvilor.tranheadset.proxy

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.melvilor.tranheadset.ble.BLEConstants
import com.melvilor.tranheadset.bean.EquipBean

/**
 * 一只耳机在服务 ac50 上的读写与通知；回调与异常原样交回，不做重试
 */
class BLEProxy {

    private val mNotifyUuids = HashSet<String>()

    fun openBLENotify(device: BleDevice, uuid: String, callback: BleNotifyCallback) {
        // The set keeps one entry per uuid, however often notify is opened on it.
        mNotifyUuids.add(uuid)
        BleManager.getInstance().notify(device, BLEConstants.server, uuid, callback)
    }

    fun write2BLE(equipBean: EquipBean, split: Boolean, device: BleDevice, uuid: String, hex: String, callback: BleWriteCallback) {
        write2BLE(split, equipBean, false, device, uuid, HexUtil.hexStringToBytes(hex), callback)
    }

    /**
     * 分包写入时只在最后一包成功后回调一次 onWriteSuccess
     */
    fun write2BLE(split: Boolean, equipBean: EquipBean, sendNextWhenLastSuccess: Boolean, device: BleDevice, uuid: String, data: ByteArray, callback: BleWriteCallback) {
        BleManager.getInstance().write(device, BLEConstants.server, uuid, data, split, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                // With split writes the library reports each packet; for data sent as 3 packets it
                // reports 1/3, 2/3 and 3/3, and only 3/3 is forwarded, carrying the full data
                // rather than the last packet.
                if (current == total) {
                    callback.onWriteSuccess(current, total, data)
                }
            }

            override fun onWriteFailure(exception: BleException) {
                callback.onWriteFailure(exception)
            }
        })
    }

    fun read4BLE(equipBean: EquipBean, device: BleDevice, uuid: String, callback: BleReadCallback) {
        BleManager.getInstance().read(device, BLEConstants.server, uuid, callback)
    }

    fun closeBLENotify(device: BleDevice, service: String) {
        // Stops every uuid subscribed since the last close, on the given service.
        for (uuid in mNotifyUuids) {
            BleManager.getInstance().stopNotify(device, service, uuid)
        }
        mNotifyUuids.clear()
    }
}
