/*
 * Starts a Nordic DFU firmware upload of a zip file to a Bluetooth device, with progress reported
 * through a listener that is registered before the service starts. Callers pass the same listener
 * to close afterwards so it is unregistered.
 */
package com.melvilor.tranheadset.dfu

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class DfuManager{

    fun upload(context: Context, mSelectedDevice: BluetoothDevice, mFilePath: String, mDfuProgressListener: DfuProgressListenerAdapter){
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener)
        // Packet receipt notifications are turned on only below Android M (API 23).
        val enable: Boolean = android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.M
        val defaultMtu = 12
        val intentPdu = defaultMtu.toString()
        // The round trip through a string leaves initPdu at 12, which becomes the packet receipt
        // notification count.
        var initPdu = defaultMtu
        try {
            initPdu = intentPdu.toInt()
        } catch (e: NumberFormatException) {

        }
        val starter = DfuServiceInitiator(mSelectedDevice!!.address)
                .setDeviceName(mSelectedDevice!!.name)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(enable)
                .setPacketsReceiptNotificationsValue(initPdu)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
        // The firmware is located by file path, with no Uri.
        starter.setZip(null, mFilePath)
        val controller = starter.start(context, DfuService::class.java)


        controller.isAborted
        controller.isPaused
        controller.toString()
    }

    /**
     * The listener may be null here.
     */
    fun close(context: Context,mDfuProgressListener:DfuProgressListenerAdapter?){
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener)
    }


}
