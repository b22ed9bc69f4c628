/*
 * Handles the left talk gesture for TalkConvsAct, and mWhichEvent lets only one side be active at
 * a time. A press is accepted only when no side is active and more than mIntervalTimePress ms have
 * passed since the last accepted left press. It then resets timeVadL, may send the start tag,
 * marks the left side active and shows the recording dialog. Releasing the active left side sends
 * the end tag, closes the dialog and schedules a delayed check of the wait state.
 */
package com.melvilor.tranheadset.ui

import android.os.Handler
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.weigth.TalkGesture
import com.melvilor.tranheadset.weigth.calculateSendBleData

class LeftGestureListener(val act: TalkConvsAct) : TalkGesture.onCustomGestureEvent {
    override fun onPresse() {
        if (act.mWhichEvent == TalkConvsAct.WHICH_EVENT.NONE) {
            act.addProgressWait(false)
            val tim = System.currentTimeMillis()
            if (tim - act.timeL > act.mIntervalTimePress) {
                act.timeVadL = 0
                // With Long.MAX_VALUE, now minus mPressDateL goes negative, so a release check
                // still pending from an earlier release skips clearWait.
                act.mPressDateL = Long.MAX_VALUE
                act.timeL = tim
                // The start tag is sent only when the left queue reports isNull.
                if (act.mEquipLeft!!.queue.isNull()) {
                    act.mBleModel!!.sendAudio2Ble(act.mEquipLeft!!, calculateSendBleData(act.tag_start))
                }
                act.mWhichEvent = TalkConvsAct.WHICH_EVENT.BLE_LEFT
                act.showAudioRecordingDialog(act.mEquipLeft!!)
                act.isDelayLeft = false
            } else {
                LOG.e(
                    LOG.TAG_Send,
                    "频繁 ${act.mEquipLeft!!.queue.size} / ${act.mEquipRight!!.queue.size}"
                )
                ToastUtils.showShort("操作频繁")
            }
        }
    }

    override fun onTalkUp(cancel: Boolean) {
        if (act.mWhichEvent == TalkConvsAct.WHICH_EVENT.BLE_LEFT) {
            act.mWhichEvent = TalkConvsAct.WHICH_EVENT.NONE
            act.isDelayLeft = true

            Handler().postDelayed({
                act.isDelayLeft = false
            }, 100)

            act.mBleModel!!.sendAudio2Ble(act.mEquipLeft!!, calculateSendBleData(act.tag_end))
            act.dissmissAudioDialog()
            act.mPressDateL = System.currentTimeMillis()

            Handler().postDelayed({
                // After mDelayTimeWait ms, the wait is cleared only if mIndexUp equals mIndex,
                // isWaitL is still set and at least mDelayTimeWaitJudge ms have passed since this
                // release. A timeVadL of 5 or more then also adds an error message.
                if (act.mIndexUp == act.mIndex && act.isWaitL) {
                    if (System.currentTimeMillis() - act.mPressDateL >= act.mDelayTimeWaitJudge) {
                        LOG.e(LOG.TAG_Tran, "L 操作：" + act.timeVadL)
                        act.clearWait()
                        if (act.timeVadL >= 5) {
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
