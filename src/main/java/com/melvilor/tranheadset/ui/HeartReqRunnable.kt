package com.melvilor.tranheadset.ui

import com.melvilor.tranheadset.bean.AReqBean
import kotlin.jvm.internal.Ref

/**
 * Sends the next heartbeat only while act.startReq is still true, reusing the previous response's
 * data.
 */
internal class HeartReqRunnable(private val callback: HeartReqCallback, private val ref: Ref.ObjectRef<AReqBean>) :
    Runnable {
    override fun run() {
        if (callback.act.startReq) {
            callback.run {
                act.heartReq(code,  ids, ref.element!!.data)
            }
        }
    }
}
