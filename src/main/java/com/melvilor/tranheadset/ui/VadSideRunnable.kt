/*
 * Sets the activity's left and right pass indicators, reached through vad. The given side shows
 * cir_pass_in and the other shows cir_pass_out.
 */
package com.melvilor.tranheadset.ui

import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.weigth.TranConstants

class VadSideRunnable(val vad: VadListener, val side: TranConstants.TALK_BLE_SIDE) : Runnable {

    override fun run() {
        when (side) {
            TranConstants.TALK_BLE_SIDE.LEFT -> {
                vad.act.mIvPassLeft!!.setImageResource(R.drawable.cir_pass_in)
                vad.act.mIvPassRight!!.setImageResource(R.drawable.cir_pass_out)
            }
            TranConstants.TALK_BLE_SIDE.RIGHT -> {
                vad.act.mIvPassLeft!!.setImageResource(R.drawable.cir_pass_out)
                vad.act.mIvPassRight!!.setImageResource(R.drawable.cir_pass_in)
            }
            else -> {
                vad.act.mIvPassLeft!!.setImageResource(R.drawable.cir_pass_out)
                vad.act.mIvPassRight!!.setImageResource(R.drawable.cir_pass_out)
            }
        }
    }
}
