/*
 * Receives per-ear audio frames and drives a speaking state machine kept in the activity's
 * tempType. A frame of the ear's own type starts a segment. A side_M frame while that ear is
 * speaking ends the segment and hands the collected audio to the translation manager with VOD_END.
 * At each change a boundary marker (split, split2, split3) is saved to that ear's file channel.
 * The left and right handlers share one tempType and differ only in their constants. onVad just
 * passes the side to the UI thread.
 */
package com.melvilor.tranheadset.ui

import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.webrtc.Judgment
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.VOD_END

internal class InitVadListener(override val act: TalkConvsAct) : Judgment.JudgmentEvent, VadListener {

    override fun onVad(side: TranConstants.TALK_BLE_SIDE) {
        // The side is handled through runOnUiThread, not on the calling thread.
        act.runOnUiThread(VadSideRunnable(this, side))
    }

    override fun onDataLeft(data: ByteArray, tagTime: Long, type: Int) {

        if (act.tempType != Judgment.side_L_ING) {//只要不是正在说话过程 就是左耳开始说话
            //判断进入说话状态
            if (type == Judgment.side_L) {
                // Coming back from a finished left segment saves split2 before the usual split
                // marker, so a resumed segment gets one more marker than a first one.
                if (act.tempType == Judgment.side_L_Split) {//上一次静音片段
                    act.mFileProxy!!.save(act.mFileProxy!!.ALS, act.split2)
                }
                LOG.e(LOG.TAG_Tran, "L耳---开始翻译")
                act.tempType = Judgment.side_L_ING
                act.mFileProxy!!.save(act.mFileProxy!!.ALS, act.split)
            }
        }
        // 说话中遇到 side_M 即结束说话
        if (act.tempType == Judgment.side_L_ING && type == Judgment.side_M) {
            //进入左耳已经开始说话状态 就是左耳结束说话
            LOG.e(LOG.TAG_Tran, "L耳---结束")
            // Moving to side_L_Split instead of an idle state lets the next side_L frame recognise
            // a resumed segment.
            act.tempType = Judgment.side_L_Split
            act.mFileProxy!!.save(act.mFileProxy!!.ALS, act.split3)
            val sendData = SendData(act.audioDatas, act.mIndex, tagTime)
            LOG.e("测试AA", "左耳 结束")
            act.tranManager!!.startTran(sendData, act.mEquipLeft!!, VOD_END)
        }
        LOG.e("测试C","左耳")
        // Runs for every frame, including the ones that just changed state, with the left device.
        act.calculateJudgment(data, tagTime, act.tranManager!!, act.mEquipLeft!!)

    }

    /**
     * Mirrors onDataLeft, using side_R, side_R_ING, side_R_Split, the ARS channel and mEquipRight.
     */
    override fun onDataRight(data: ByteArray, tagTime: Long, type: Int) {
        if (act.tempType != Judgment.side_R_ING) {//只要不是正在说话过程 就是右耳开始说话
            //判断进入说话状态
            if (type == Judgment.side_R) {
                if (act.tempType == Judgment.side_R_Split) {
                    act.mFileProxy!!.save(act.mFileProxy!!.ARS, act.split2)
                }
                LOG.e(LOG.TAG_Tran, "R耳---开始翻译")
                act.tempType = Judgment.side_R_ING
                act.mFileProxy!!.save(act.mFileProxy!!.ARS, act.split)
            }
        }
        // 说话中遇到 side_M 即结束说话
        if (act.tempType == Judgment.side_R_ING && type == Judgment.side_M) {
            //进入右耳已经开始说话状态 就是右耳结束说话
            LOG.e(LOG.TAG_Tran, "R耳---结束")
            act.tempType = Judgment.side_R_Split
            act.mFileProxy!!.save(act.mFileProxy!!.ARS, act.split3)
            val sendData = SendData(act.audioDatas, act.mIndex, tagTime)
            act.tranManager!!.startTran(sendData, act.mEquipRight!!, VOD_END)
        }

        LOG.e("测试C","右耳")
        act.calculateJudgment(data, tagTime, act.tranManager!!, act.mEquipRight!!)

    }
}
