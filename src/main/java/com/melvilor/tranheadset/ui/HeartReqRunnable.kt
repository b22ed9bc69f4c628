/*
 * Sends the next heartbeat with the same code and ids plus the previous reply's data, but only
 * while act.startReq is true.
 */
package com.melvilor.tranheadset.ui

import com.melvilor.tranheadset.bean.AReqBean

internal class HeartReqRunnable(private val callback: HeartReqCallback, private val bean: AReqBean) :
    Runnable {
    override fun run() {
        if (callback.act.startReq) {
            callback.run {
                act.heartReq(code,  ids, bean.data)
            }
        }
    }
}
