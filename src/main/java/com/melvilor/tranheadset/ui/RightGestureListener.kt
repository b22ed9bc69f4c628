/*
 * Handles the right talk gesture for TalkConvsAct, sharing mWhichEvent with the left handler so
 * that only one side is active at a time. A press is accepted only when no side is active and more
 * than mIntervalTimePress ms have passed since timeR. It then resets the right counters, may send
 * the start tag and shows the recording dialog. Releasing the active right side sends the end tag,
 * closes the dialog and schedules the delayed wait check.
 */
package com.melvilor.tranheadset.ui

import android.os.Handler
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.weigth.TalkGesture
import com.melvilor.tranheadset.weigth.calculateSendBleData

class RightGestureListener(val act: TalkConvsAct) : TalkGesture.onCustomGestureEvent {

    override fun onPresse() {
        if (act.mWhichEvent == TalkConvsAct.WHICH_EVENT.NONE) {
            act.addProgressWait(true)
            val tim = System.currentTimeMillis()
            if (tim - act.timeR > act.mIntervalTimePress) {
                // Long.MAX_VALUE makes any pending release check fail, because the elapsed time
                // computed against it is negative.
                act.mPressDateR = Long.MAX_VALUE
                act.timeVadR = 0
                act.timeR = tim
                if (act.mEquipRight!!.queue.isNull()) {
                    act.mBleModel!!.sendAudio2Ble(act.mEquipRight!!, calculateSendBleData(act.tag_start))
                }
                act.mWhichEvent = TalkConvsAct.WHICH_EVENT.BLE_RIGHT
                act.showAudioRecordingDialog(act.mEquipRight!!)
                act.isDelayRight = false
            } else {
                // The log reads both queue sizes, so mEquipLeft must also be set here.
                LOG.e(
                    LOG.TAG_Send,
                    "频繁 ${act.mEquipLeft!!.queue.size} / ${act.mEquipRight!!.queue.size}"
                )
                ToastUtils.showShort("操作频繁")
            }
        }
    }

    override fun onTalkUp(cancel: Boolean) {
        if (act.mWhichEvent == TalkConvsAct.WHICH_EVENT.BLE_RIGHT) {

            act.mWhichEvent = TalkConvsAct.WHICH_EVENT.NONE
            act.isDelayRight = true
            // isDelayRight stays true for 301 ms after release, against 100 ms on the left side.
            Handler().postDelayed({
                act.isDelayRight = false
            }, 100 + 201)

            act.mBleModel!!.sendAudio2Ble(act.mEquipRight!!, calculateSendBleData(act.tag_end))
            act.dissmissAudioDialog()
            act.mPressDateR = System.currentTimeMillis()
            Handler().postDelayed({
                // Clears the wait only if mIndexUp equals mIndex, isWaitR is still set and
                // mDelayTimeWaitJudge ms have passed since release. A timeVadR of 5 or more then
                // adds an error message.
                if (act.mIndexUp == act.mIndex && act.isWaitR) {
                    if (System.currentTimeMillis() - act.mPressDateR >= act.mDelayTimeWaitJudge) {
                        LOG.e(LOG.TAG_Tran, "R 操作：" + act.timeVadR)
                        act.clearWait()
                        if (act.timeVadR >= 5) {
                            act.addWrongMsg("网络状态不佳")
                        }
                    }
                }
            }, act.mDelayTimeWait)

        } else {
            act.dismissLister()
        }
    }

    override fun onPresseMove(out: Boolean) {

    }
}
