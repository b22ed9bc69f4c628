/*
 * Shows a short check-failed toast with the exception's code; onWriteFailure posts it to the UI
 * thread.
 */
package com.melvilor.tranheadset.ui

import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.exception.BleException

internal class WriteFailureRunnable(private val exception: BleException?) : Runnable {
    override fun run() {
        ToastUtils.showShort("校验失败" + exception!!.code)
    }
}
