/*
 * Runs on the UI thread and does nothing unless the status is non-zero and the "test" preference
 * is true.
 */
package com.melvilor.tranheadset.ui

import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.tranheadset.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Same as DisConnectedTag1Runnable but writes to tag2.
 */
internal class DisConnectedTag2Runnable(
    private val callback: ConnectGattCallback, private val status: Int,
    private val temp: String
) :
        Runnable {


    override fun run() {
        if (status != 0 && SPUtils.getInstance().getBoolean("test")) {
            ToastUtils.showLong("${temp}断开：$status")
            // The text combines the side label, the status code and the current local time to the
            // millisecond, for example code 8 with t:14:03:07:215.
            callback.act.findViewById<TextView>(R.id.tag2).text = "${temp}断开：code$status t:${
            TimeUtils.millis2String(
                System.currentTimeMillis(),
                SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())
            )
            }"
        }
    }
}
