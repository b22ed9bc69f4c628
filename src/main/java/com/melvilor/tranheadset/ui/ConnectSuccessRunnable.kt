/*
 * After the delay, switches the side flag and connects the device queued in nextConnect.
 */
package com.melvilor.tranheadset.ui

internal class ConnectSuccessRunnable(private val callback: ConnectGattCallback) : Runnable {
    override fun run() {
        callback.act.linkLeft = !callback.act.linkLeft
        callback.act.connect(callback.act.nextConnect!!)
    }
}
