/*
 * Handles BLE connection events for the search activity by writing its shared fields: isConnect,
 * nextConnect, linkLeft, the row at linkPos in the left or right list, and mDeviceLeft or
 * mDeviceRight. On success it reads the ear side from one character of the scan record, starts the
 * link check through linkBle and marks the list row. If nextConnect holds a queued device, it
 * connects that device 500 ms later through ConnectSuccessRunnable. Failures close the wait dialog
 * and restart scanning. Disconnects remove the device and post two EventBus events.
 */
package com.melvilor.tranheadset.ui

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.bean.BLE_TYPE
import com.melvilor.tranheadset.bean.BleBreakEvent
import com.melvilor.tranheadset.bean.BleEvent
import org.greenrobot.eventbus.EventBus

/**
 * Connection callbacks for the search screen. act.isConnect stays true only while an attempt is in
 * progress.
 */
internal class ConnectGattCallback(internal val act: SearchNearEquipAct) : BleGattCallback() {
    override fun onStartConnect() {
        act.isConnect = true
        // When ConnectSuccessRunnable connects the queued device, this line clears nextConnect
        // again, so chaining stops after one extra device unless nextConnect is set anew.
        act.nextConnect = null
    }

    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
        act.isConnect = false
        act.mWaitLinkDialog.dissmissWait()

        // Only the library's timeout description leads to removeDevice(bleDevice, false); other
        // failures skip removal.
        if (TextUtils.equals(exception.description, "Timeout Exception Occurred!")) {
            ToastUtils.showShort("连接超时")
            act.removeDevice(bleDevice, false)
        } else {
            ToastUtils.showShort("连接失败")
        }

        // Scanning restarts after every failure, whether it timed out or not.
        act.startScan()
    }

    override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
        act.isConnect = false



        if (act.nextConnect != null) {
            LOG.e("自动连接", "存储设备 ${act.nextConnect!!.mac}")
            // The Handler is bound to the calling thread's looper; the runnable flips linkLeft
            // before connecting, so the queued device is treated as the other ear.
            Handler().postDelayed(ConnectSuccessRunnable(this), 500)
        } else {
            LOG.e("自动连接", "没有next设备")
        }

        val scanRecord = bleDevice.scanRecord
        val hexString = HexUtil.formatHexString(scanRecord, false)
        // The side character is read 25 hex digits past the start of the marker. For example, with
        // the marker at offset 10, index 35 is read. If the marker is absent, indexOf returns -1
        // and index 24 is read.
        val indexOf = hexString.indexOf("0c791490", 0, false)
        // the character after the marker tells which ear: "0" is left
        val charSha = hexString[indexOf + 24 + 1]
        if (TextUtils.equals("0", charSha.toString())) {
            act.linkLeft = true
        } else {
            act.linkLeft = false
        }
        //这里去校验，如果校验通过，再开始发送异动
        act.linkBle(bleDevice, act.linkLeft)

        // An out-of-range linkPos or a null adapter is swallowed by the catch, so the row simply
        // stays unmarked.
        try {
            if (act.linkLeft) {
                act.mDeviceLeft = bleDevice
                act.mDataLeft[act.linkPos].isCheck = true
                act.mAdapterLeft!!.notifyDataSetChanged()
            } else {
                act.mDeviceRight = bleDevice
                act.mDataRight[act.linkPos].isCheck = true
                act.mAdapterRight!!.notifyDataSetChanged()
            }
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onDisConnected(
        isActiveDisConnected: Boolean,
        bleDevice: BleDevice,
        gatt: BluetoothGatt,
        status: Int
    ) {

        // The side here comes from the scan record, as in onConnectSuccess, not from act.linkLeft.
        val scanRecord = bleDevice.scanRecord
        val hexString = HexUtil.formatHexString(scanRecord, false)
        val indexOf = hexString.indexOf("0c791490", 0, false)
        val charSha = hexString[indexOf + 24 + 1]
        var temp = " xx "
        if (TextUtils.equals("0", charSha.toString())) {
            temp = "左耳"
            // Both runnables go to the UI thread because they show toasts and write to views.
            act.runOnUiThread(DisConnectedTag1Runnable(this, status, temp))
        } else {
            temp = "右耳"
            act.runOnUiThread(DisConnectedTag2Runnable(this, status, temp))
        }

        LOG.e(LOG.TAG_Heart, " 监听状态断开 ${temp}/${isActiveDisConnected}/${status}")

        // removeDevice receives true for a disconnect the app started and false otherwise.
        if (isActiveDisConnected) {
            //todo 主动断开是否需要保持连接
            act.removeDevice(bleDevice, true)
        } else {
            act.removeDevice(bleDevice, false)

        }
        // Both events are posted on every disconnect, after the device is removed.
        EventBus.getDefault().post(BleEvent(BLE_TYPE.BLE_BREAK))
        EventBus.getDefault().post(BleBreakEvent())
    }
}
