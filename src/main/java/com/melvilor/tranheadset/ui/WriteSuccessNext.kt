/*
 * On each interval tick, passes the tick count l, the device and the side to sendLinkLifeMsg.
 */
package com.melvilor.tranheadset.ui

import com.melvilor.basemodel.utils.RxTimerUtil

internal class WriteSuccessNext(private val callback: LinkBleWriteCallback) : RxTimerUtil.IRxNext {
    override fun doNext(l: Long) {
        callback.act.sendLinkLifeMsg(callback.bleDevice!!, callback.isLeft, l)
    }
}
