/*
 * Pairs left and right audio frames and decides which side is speaking. addLeft and addRight queue
 * frames; the first add while idle starts calculate on a single-thread executor, which takes one
 * left and one right frame at a time until either queue is empty. Loud pairs raise per-side
 * counters and fill byte buffers. Silent pairs flush a side that leads by three or more frames to
 * the JudgmentEvent listener. After each pair, onVad reports which counter is ahead, so
 * setOnJudgmentEvent must be called before frames arrive.
 */
package com.melvilor.tranheadset.webrtc

import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.weigth.TranConstants

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Judgment {
    companion object {
        /**
         * calculate passes side_M, side_L or side_R as the type argument; side_M marks a reset
         * chunk sent with a time of 0.
         */
        val side_M = 0 // 非识别语种
        var side_L = 1 // 左边语音
            private set
        var side_R = 2 // 右边语音
            private set
        var side_L_ING = 3 // 左边语音
            private set
        var side_R_ING = 4 // 右边语音
            private set
        var side_L_Split = 5 //左边断句
            private set
        var side_R_Split = 6 // 右边断句
            private set
    }

    /**
     * A single thread means calculate never overlaps itself, and the counters and buffers are
     * changed only on that thread.
     */
    val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    /**
     * Frames are paired by position, so the nth left frame is always judged against the nth right
     * frame.
     */
    var queueLeft: ArrayList<WebRtcManager.ElementArray> = arrayListOf()
    var queueRight: ArrayList<WebRtcManager.ElementArray> = arrayListOf()
    /**
     * These hold the audio gathered since the last flush or reset.
     */
    var respLeft: ByteArray= byteArrayOf()
    var respRight: ByteArray= byteArrayOf()
    /**
     * These count loud frames given to each side; a mixed frame raises both. Once one count goes
     * past 10, the others stop rising, so the top value is 11.
     */
    var indexLeft = 0
    var indexRight = 0
    @Volatile
    var run: Boolean = false
    /**
     * Silent pairs in a row since the last loud pair; it reaches 5 after five pairs, so the reset
     * branch runs on the sixth.
     */
    var emptyTimes = 0
    var tempSide = 0
    var timeTag = 0L

    /**
     * Synchronized so that the run check and start() happen once; calculate() runs on the
     * single-thread executor and takes this lock only to remove a pair or to stop.
     */
    @Synchronized
    fun addLeft(data: WebRtcManager.ElementArray) {
        queueLeft.add(data)
        if (!run) {
            run = true
            start()
        }
    }

    @Synchronized
    fun addRight(data: WebRtcManager.ElementArray) {
        queueRight.add(data)
        if (!run) {
            run = true
            start()
        }
    }

    fun start() {
        executor.execute {
            calculate()
        }
    }

    fun calculate() {
        while (run) {
            // Both queues must have a frame; a lone left frame waits until its right partner
            // arrives.
            if (queueLeft.size > 0 && queueRight.size > 0) {
                val tempLeft = synchronized(this) { queueLeft.removeAt(0) }
                val tempRight = synchronized(this) { queueRight.removeAt(0) }
                if (tempLeft.state == WebRtcManager.VadState.Null && tempRight.state == WebRtcManager.VadState.Null) {
                    // If no speech has been counted, silence is only logged and emptyTimes does
                    // not grow.
                    if (indexLeft == 0 && indexRight == 0) {
                        LOG.e("测试E", "两边没声音")
                    } else if (emptyTimes == 5) {
                        // After five silent frame pairs in a row, a side leading by three or more
                        // frames gets a final empty chunk tagged side_M, then all counters and
                        // buffers reset so the next utterance starts from zero.
                        if (indexLeft > indexRight && indexLeft - indexRight >= 3) {
                            LOG.e("测试A", "声道重置 左")
                            LOG.e("测试E", "声道重置 左")
                            // Only the current silent frame is sent, with time 0; the buffered
                            // audio is dropped by the reset below.
                            event!!.onDataLeft(tempLeft.array, 0, side_M)
                        } else if (indexRight > indexLeft && indexRight - indexLeft >= 3) {
                            LOG.e("测试A", "声道重置 右")
                            LOG.e("测试E", "声道重置 右")
                            event!!.onDataRight(tempRight.array, 0, side_M)
                        }
                        emptyTimes = 0
                        indexRight = 0
                        indexLeft = 0
                        respLeft = byteArrayOf()
                        respRight = byteArrayOf()
                        LOG.e(LOG.TAG_VAD, "声道重置")
                    } else {
                        // Silence is added to both buffers. With counts of 5 and 1 (lead 4),
                        // respLeft is sent and cleared. The counts stay, so each later silent pair
                        // before the reset sends its own frame again. With counts of 4 and 2,
                        // nothing is sent.
                        emptyTimes++
                        respLeft = respLeft.plus(tempLeft.array)
                        respRight = respRight.plus(tempRight.array)
                        if (indexLeft > indexRight && indexLeft - indexRight >= 3) {
                            LOG.e("测试E", "左")
                            event!!.onDataLeft(respLeft, System.currentTimeMillis(), side_L)
                            LOG.e(LOG.TAG_VAD, "左声道  L:" + respLeft.size + "   R:" + respRight.size + "" + " // $indexLeft $indexRight")
                            respLeft = byteArrayOf()
                            respRight = byteArrayOf()
                        } else if (indexRight > indexLeft && indexRight - indexLeft >= 3) {
                            LOG.e("测试E", "右")
                            event!!.onDataRight(respRight, System.currentTimeMillis(), side_R)
                            LOG.e(LOG.TAG_VAD, "右声道  L:" + respLeft.size + "   R:" + respRight.size + "" + " // $indexLeft $indexRight")
                            respLeft = byteArrayOf()
                            respRight = byteArrayOf()
                        }
                    }
                } else {
                    // 有声音的情况
                    timeTag = 0
                    emptyTimes = 0
                    // Past 10, all loud audio goes to that side's buffer and the other side's
                    // frame is dropped.
                    if (indexLeft > 10) {
                        respLeft = respLeft.plus(tempLeft.array)
                        tempSide = 1
                    } else if (indexRight > 10) {
                        respRight = respRight.plus(tempRight.array)
                        tempSide = 2
                    } else if (tempLeft.strengthAll > tempRight.strengthAll && tempLeft.strengthMax > tempRight.strengthMax) {
                        LOG.e(LOG.TAG_VAD, "左耳 判断 ${tempLeft.strengthAll} ? ${tempRight.strengthAll}")
                        respLeft = respLeft.plus(tempLeft.array)
                        indexLeft++
                    } else if (tempLeft.strengthAll < tempRight.strengthAll && tempLeft.strengthMax < tempRight.strengthMax) {
                        LOG.e(LOG.TAG_VAD, "右耳 判断 ${tempLeft.strengthAll} ? ${tempRight.strengthAll}")
                        respRight = respRight.plus(tempRight.array)
                        indexRight++
                    } else {
                        // 进入混合音
                        indexLeft++
                        indexRight++
                        respLeft = respLeft.plus(tempLeft.array)
                        respRight = respRight.plus(tempRight.array)
                    }
                }
                // Equal counts, including both zero, report PHONE.
                if (indexLeft > indexRight) {
                    event!!.onVad(TranConstants.TALK_BLE_SIDE.LEFT)
                } else if (indexLeft < indexRight) {
                    event!!.onVad(TranConstants.TALK_BLE_SIDE.RIGHT)
                } else {
                    event!!.onVad(TranConstants.TALK_BLE_SIDE.PHONE)
                }
            } else synchronized(this) {
                // A pair completed by an add after the check above keeps the loop going.
                run = queueLeft.size > 0 && queueRight.size > 0
            }
        }
    }

    /**
     * Null until setOnJudgmentEvent is called; calculate uses it with !!.
     */
    var event: JudgmentEvent? = null
    fun setOnJudgmentEvent(event: JudgmentEvent) {
        this.event = event
    }

    /**
     * Every callback runs on the executor thread, not on the thread that added the frames.
     */
    interface JudgmentEvent {
        fun onDataLeft(leftData: ByteArray, tagDate: Long, type: Int)
        fun onDataRight(rightData: ByteArray, tagDate: Long, type: Int)
        fun onVad(side: TranConstants.TALK_BLE_SIDE)
    }
}
