/*
 * Calls onCallStart on each change into ringing or off-hook, so an answered incoming call fires it
 * twice and a return to idle fires nothing.
 */
package com.melvilor.tranheadset.weigth

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * 来电或去电时通知
 */
class MyPhoneCallListener : PhoneStateListener() {

    private var mListener: CallListener? = null

    interface CallListener {
        fun onCallStart()
    }

    fun setCallListener(listener: CallListener) {
        mListener = listener
    }

    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        super.onCallStateChanged(state, phoneNumber)
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            mListener?.onCallStart()
        }
    }
}
