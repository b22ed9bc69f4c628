/*
 * Receives the result of the link-check write to one ear. On failure it shows a toast on the UI
 * thread and removes the device with true. On success it closes the wait dialog and starts a 3000
 * ms RxTimerUtil interval, which calls sendLinkLifeMsg through WriteSuccessNext. The new timer's
 * Disposable replaces the one stored for that side, and the old one is disposed first, so each
 * side has at most one running timer.
 */
package com.melvilor.tranheadset.ui

import android.text.TextUtils
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.utils.LOG
import com.melvilor.basemodel.utils.RxTimerUtil
import io.reactivex.disposables.Disposable

internal class LinkBleWriteCallback(
    internal val act: SearchNearEquipAct,
    internal val bleDevice: BleDevice?,
    internal val isLeft: Boolean
) : BleWriteCallback() {
    override fun onWriteFailure(exception: BleException?) {
        act.runOnUiThread(WriteFailureRunnable(exception))
        LOG.e(LOG.TAG_Heart, "校验失败" + exception!!.description)

        act.removeDevice(bleDevice!!,true)
    }

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        //发送心跳 每三秒发一次
        val scanRecord = bleDevice!!.scanRecord
        val hexString = HexUtil.formatHexString(scanRecord, false)
        val indexOf = hexString.indexOf("0c791490", 0, false)
        val charSha = hexString[indexOf + 24 + 1]
        // The side label from the scan record is used only in the log; isLeft alone picks which
        // timer slot is replaced.
        val btn = if (TextUtils.equals("0", charSha.toString())) {
            "##左耳##"
        } else {
            "##右耳##"
        }
        LOG.e(LOG.TAG_Heart, "校验 心跳 成功$btn")
        act.mWaitLinkDialog.dissmissWait()

        val disposable: Disposable = RxTimerUtil.interval(3000, WriteSuccessNext(this))

        if (isLeft) {
            if (act.disposableLeft != null) {
                act.disposableLeft!!.dispose()
            }
            act.disposableLeft = disposable
        } else {
            if (act.disposableRight != null) {
                act.disposableRight!!.dispose()
            }
            act.disposableRight = disposable
        }
    }
}
