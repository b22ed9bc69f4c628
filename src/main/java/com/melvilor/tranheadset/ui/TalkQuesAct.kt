/*
 * Runs a two-way question-and-answer talk screen: the phone's microphone feeds the left equipment
 * and a Bluetooth headset feeds the right, and only one side may record at a time. Presses come
 * from two on-screen buttons or from headset key events, and each press sets mWhichEvent, which
 * then decides where audio goes. Phone audio arrives through onAudioNotify; headset audio is
 * pushed into a WebRtcManager and forwarded from its onNF3 callback. While idle, audio is buffered
 * so the start of speech is kept; on press the buffer is flushed after a VOD_START frame, and
 * after release a short delay window passes trailing audio before repeated VOD_END frames close
 * the utterance. Recognition results come back from TranXinyiLkManager, and a delayed check after
 * each release clears the waiting indicator when no result has arrived.
 */
package com.melvilor.tranheadset.ui

import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.dialog.CommDialog
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.ble.BleModelEvent
import com.melvilor.tranheadset.recog.xinyi.TranXinyiLkManager
import com.melvilor.tranheadset.trans.TranRecognitionEvent
import com.melvilor.tranheadset.webrtc.WebRtcManager
import com.melvilor.tranheadset.weigth.TalkGesture
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.ValueUtils
import com.melvilor.tranheadset.weigth.VOD_END
import com.melvilor.tranheadset.weigth.VOD_ING
import com.melvilor.tranheadset.weigth.VOD_START
import com.melvilor.tranheadset.weigth.calculateSendBleData
import com.melvilor.tranheadset.weigth.dialog.BleAiDialog
import com.melvilor.tranheadset.weigth.dialog.BleVideoDialog
import java.util.ArrayList

/**
 * 问答 双对讲
 * 手机对讲 左侧，对讲机 右侧
 */
class TalkQuesAct : BaseTalkAct() {

    /**
     * Created in initLongLinkTranServer; every startTran call below dereferences it with !!, so
     * audio must not be routed before that method has run.
     */
    var tranManager: TranXinyiLkManager? = null

    var mTvPhone: TextView? = null
    var mTvBle: TextView? = null
    var mIvPower: ImageView? = null

    /**
     * Records which side currently owns the recording session, so that a press on one side is
     * ignored while the other is active.
     */
    enum class WHICH_EVENT {
        PHONE,
        BLE,
        NONE
    }

    /**
     * Starts as NONE, so audio that arrives before any press is only buffered and never sent to
     * tranManager.
     */
    var mWhichEvent: WHICH_EVENT =
        WHICH_EVENT.NONE


    override fun setInjectBottomLayoutRes(): Int {
        return R.layout.act_inject_ques
    }

    /**
     * Routes headset callbacks into this screen: parameter updates refresh the volume dialog, a
     * failed open closes the activity, key and status bytes go to onBleEventSet, and decoded audio
     * goes to the WebRtc manager.
     */
    fun initBle() {
        mBleModel!!.setBleEvent(object : BleModelEvent {
            override fun onBleParam(equipBean: EquipBean) {
                if (dialog != null) {
                    dialog!!.upDataState(equipBean)
                }
            }

            override fun openFail(msg: String) {
                finish()
            }

            override fun onBleEvent(data: ByteArray, equipBean: EquipBean) {
                onBleEventSet(data, equipBean)
            }

            override fun onBleNotify(decodeData: ShortArray, equipBean: EquipBean) {
                // Headset audio is handed to manager on the UI thread; the right-side stream is
                // picked up again in the manager's onNF3 callback in initVad.
                runOnUiThread {
                    manager.addData(ValueUtils.toByteArray(decodeData), 40)
                }
            }
        })
        // Only the right equipment is attached to the Bluetooth model; the left side is the phone
        // microphone.
        mBleModel!!.initSet(mEquipRight!!)
    }

    /**
     * Binds the bottom views and then initialises in a fixed order: gestures and recording,
     * Bluetooth, the WebRtc manager, and the recognition link. Until initLongLinkTranServer runs,
     * tranManager is null, but audio is only buffered then because mWhichEvent is still NONE.
     */
    override fun initLayoutBeforeInjectBottomLayout(injectView: View?) {
        mTvPhone = injectView!!.findViewById(R.id.mTvPhones)
        mTvBle = injectView.findViewById(R.id.mTvBles)
        mIvPower = injectView.findViewById(R.id.mIvPower)
        val mIvBleTags = injectView.findViewById<ImageView>(R.id.mIvBleTags)
        mIvBleTags.setImageResource(
            if (TranConstants.TALK_BLE_SIDE.LEFT == mEquipRight!!.tranSide) R.drawable.icon_phone_left else R.drawable.icon_phone_right
        )
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // from its intrinsic minimum size first.
        if (mEquipRight!!.tranSide === TranConstants.TALK_BLE_SIDE.LEFT) {
            val drawable = resources.getDrawable(R.drawable.press_talk_left)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            mTvBle!!.setCompoundDrawables(null, null, null, drawable)
        } else {
            val drawable = resources.getDrawable(R.drawable.press_talk_right)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            mTvBle!!.setCompoundDrawables(null, null, null, drawable)
        }
        initEvent()
        initBle()
        initVad()
        initLongLinkTranServer()

        mTvPhone!!.text = mEquipLeft!!.tranLangues!!.name
        mTvBle!!.text = mEquipRight!!.tranLangues!!.name
        dialog = BleVideoDialog.newInstance(this)
        dialogAi = BleAiDialog.newInstance(this)
        dialog!!.setOnSeekListener(this)
        dialogAi!!.setOnSeekListener(this)

        // Opens the volume dialog for the right equipment unless it is already showing.
        setSubTitleMsg2("音量", View.OnClickListener {
            if (dialog != null && dialog!!.isShowing) return@OnClickListener
            dialog!!.setState(mEquipRight)
            dialog!!.show()
        })

        // Shows the usage hint until the user confirms it once; the "ques" preference defaults to
        // true and is set to false only by the confirm button.
        if(SPUtils.getInstance().getBoolean("ques",true)){
            CommDialog.newInstance(this)
                .setContent(
                    "1.长按耳机开始工作，松手结束。\n2.长按底部左侧按钮，手机开始识别对方语言，松手结束。"
                )!!
                .setSureText("知道了")!!
                .oneClick()!!
                .setClickListen(object : CommDialog.setOnSelDialog {
                    override fun sureClicks() {
                        SPUtils.getInstance().put("ques",false)
                    }
                })!!.showDialog()
        }

    }

    /**
     * Packs the four AI settings into one byte each, stores them on the chosen side and writes
     * them to that device. toByte keeps only the low 8 bits, so for example 300 is sent as 44.
     */
    override fun onChangeAi(
        isLeft: Boolean,
        mBypassInt: Int,
        mOdInt: Int,
        mThrInt: Int,
        mFloorInt: Int
    ) {
        val byte = byteArrayOf(
            mBypassInt.toByte(),
            mOdInt.toByte(),
            mThrInt.toByte(),
            mFloorInt.toByte()
        )
        if (isLeft) {
            mEquipLeft!!.ai_bypass = mBypassInt
            mEquipLeft!!.ai_od = mOdInt
            mEquipLeft!!.ai_thr = mThrInt
            mEquipLeft!!.ai_floor = mFloorInt
            mBleModel!!.writeBleAi(mEquipLeft!!, byte)
        } else {
            mEquipRight!!.ai_bypass = mBypassInt
            mEquipRight!!.ai_od = mOdInt
            mEquipRight!!.ai_thr = mThrInt
            mEquipRight!!.ai_floor = mFloorInt
            mBleModel!!.writeBleAi(mEquipRight!!, byte)
        }
    }

    /**
     * Only the right equipment is updated and written here; isLeft is not read. Mic comes first,
     * then speaker, as a two-byte payload.
     */
    override fun onChange(isLeft: Boolean, mic: Int, spk: Int) {
        mEquipRight!!.mic = mic
        mEquipRight!!.spk = spk
        val byte = byteArrayOf(mic.toByte(), spk.toByte())
        mBleModel!!.writeBleVideo(mEquipRight!!, byte)
    }


    /**
     * Starts phone recording at once, so onAudioNotify can fill the pre-press buffer, and then
     * attaches press and release handlers to both buttons.
     */
    private fun initEvent() {
        mAudioPorxy.startRecord()
        var event = TalkGesture()
        event.setGesture(mTvPhone!!, object : TalkGesture.onCustomGestureEvent {
            override fun onPresse() {
                // A press is ignored while either side is recording; the release handler then sees
                // a different owner and only dismisses the listener.
                if (mWhichEvent != WHICH_EVENT.NONE) return

                addProgressWait(false)
                val nowTime = System.currentTimeMillis()
                // Presses closer together than mIntervalTimePress are rejected. For example, with
                // a 1000 ms interval, a press 600 ms after the last accepted one only shows a
                // toast.
                if (nowTime - timeL > mIntervalTimePress) {
                    //添加超时判断
                    timeVadL = 0
                    // Long.MAX_VALUE makes the elapsed-time test in any pending delayed check
                    // negative, so a check from an earlier release cannot clear the new wait.
                    mPressDateL = Long.MAX_VALUE

                    timeL = nowTime
                    mWhichEvent = WHICH_EVENT.PHONE
                    showAudioRecordingDialog(mEquipLeft!!)
                    isDelayPhone = false
                } else {
                    LOG.e(
                        LOG.TAG_Send,
                        "频繁 ${mEquipLeft!!.queue.size} / ${mEquipRight!!.queue.size}"
                    )
                    ToastUtils.showShort("操作频繁")
                }
            }

            override fun onPresseMove(out: Boolean) {
            }

            // Ending a phone press opens a 100 ms window (isDelayPhone) during which onAudioNotify
            // sends trailing audio as VOD_END before the final blank frames.
            override fun onTalkUp(cancel: Boolean) {
                if (mWhichEvent != WHICH_EVENT.PHONE) {
                    dismissLister()
                    return
                }
                mWhichEvent = WHICH_EVENT.NONE
                isDelayPhone = true
                Handler().postDelayed({
                    isDelayPhone = false
                }, 100)
                dissmissAudioDialog()
                mPressDateL = System.currentTimeMillis()
                /*延迟判断是否有结果回调*/
                Handler().postDelayed({
                    if (mIndexUp == mIndex && isWaitL) {
                        if ((System.currentTimeMillis() - mPressDateL) >= mDelayTimeWaitJudge) {
                            LOG.e(LOG.TAG_Tran, "L 操作：$timeVadL")
                            clearWait()
                            if (timeVadL >= 5)
                                addWrongMsg("网络状态不佳")
                        }
                    }
                }, mDelayTimeWait)

            }

        })

        var event1 = TalkGesture()
        event1.setGesture(mTvBle!!, object : TalkGesture.onCustomGestureEvent {
            // Same flow as the phone button, but for the headset side. It also tells the headset
            // to start sending audio.
            override fun onPresse() {
                if (mWhichEvent != WHICH_EVENT.NONE) return
                addProgressWait(true)

                val nowTime = System.currentTimeMillis()
                if (nowTime - timeR > mIntervalTimePress) {
                    //添加超时判断
                    mPressDateR = Long.MAX_VALUE
                    timeVadR = 0

                    timeR = nowTime
                    //发送给蓝牙
                    if (mEquipRight!!.queue.isNull()) {
                        var array = calculateSendBleData(tag_start)
                        mBleModel!!.sendAudio2Ble(mEquipRight!!, array)
                    }
                    mWhichEvent = WHICH_EVENT.BLE
                    showAudioRecordingDialog(mEquipRight!!)
                    isDelayBle = false
                } else {
                    LOG.e(
                        LOG.TAG_Send,
                        "频繁 ${mEquipLeft!!.queue.size} / ${mEquipRight!!.queue.size}"
                    )
                    ToastUtils.showShort("操作频繁")
                }
            }

            override fun onPresseMove(out: Boolean) {
            }

            // The BLE release window is 301 ms rather than 100 ms. The end command is sent to the
            // headset before the delayed result check is scheduled.
            override fun onTalkUp(cancel: Boolean) {
                if (mWhichEvent != WHICH_EVENT.BLE) {
                    dismissLister()
                    return
                }
                mWhichEvent = WHICH_EVENT.NONE
                isDelayBle = true
                Handler().postDelayed({
                    isDelayBle = false
                }, 301)
                dissmissAudioDialog()
                mPressDateR = System.currentTimeMillis()
                //发送给蓝牙
                var array = calculateSendBleData(tag_end)
                mBleModel!!.sendAudio2Ble(mEquipRight!!, array)
                /*延迟判断是否有结果回调*/
                Handler().postDelayed({
                    if (mIndexUp == mIndex && isWaitR) {
                        if ((System.currentTimeMillis() - mPressDateR) >= mDelayTimeWaitJudge) {
                            LOG.e(LOG.TAG_Tran, "R 操作：$timeVadR")
                            clearWait()
                            if (timeVadR >= 5)
                                addWrongMsg("网络状态不佳")
                        }
                    }
                }, mDelayTimeWait)
            }

        })
    }


    /**
     * Decodes headset messages by their hex form: 010101 is a key press, 010100 a key release,
     * 0300 turns echo cancellation on, and a first byte of 0x02 carries a battery level in the
     * second byte. The press and release branches mirror the BLE button handlers, but the release
     * window here is 100 ms.
     */
    fun onBleEventSet(data: ByteArray, equipBean: EquipBean) {
        if ("010101" == HexUtil.formatHexString(data)) {
            if (mWhichEvent != WHICH_EVENT.NONE) return
            val nowTime = System.currentTimeMillis()
            if (nowTime - timeR > mIntervalTimePress) {
                //添加超时判断
                mPressDateR = Long.MAX_VALUE

                addProgressWait(true)

                timeR = nowTime
                timeVadR = 0
                //发送给蓝牙
                if (equipBean.queue.isNull()) {
                    var array = calculateSendBleData(tag_start)
                    mBleModel!!.sendAudio2Ble(equipBean, array)
                }
                mWhichEvent = WHICH_EVENT.BLE

                isDelayBle = false

                showAudioRecordingDialog(equipBean)
            } else {
                ToastUtils.showShort("操作频繁")
            }

        } else if ("010100" == HexUtil.formatHexString(data)) {

            // A release that arrives while the headset side does not own the session only
            // dismisses the listener and leaves all state unchanged.
            if (mWhichEvent != WHICH_EVENT.BLE) {
                dismissLister()
                return
            }

            mPressDateR = System.currentTimeMillis()

            /*延迟判断是否有结果回调*/
            Handler().postDelayed({
                if (mIndexUp == mIndex && isWaitR) {
                    if ((System.currentTimeMillis() - mPressDateR) >= mDelayTimeWaitJudge) {
                        clearWait()
                        if (timeVadR >= 5)
                            addWrongMsg("网络状态不佳")
                    }
                }
            }, mDelayTimeWait)
            //发送给蓝牙
            var array = calculateSendBleData(tag_end)
            mBleModel!!.sendAudio2Ble(equipBean, array)
            dissmissAudioDialog()

            isDelayBle = true
            Handler().postDelayed({
                isDelayBle = false
            }, 100)
            mWhichEvent = WHICH_EVENT.NONE
        } else if ("0300" == HexUtil.formatHexString(data)) {
            //启动回音消除
            LOG.e("回声", " ==============  收到 0300 事件 ${equipBean.tranSide}")
            manager.setAecEnable(true)
        }else if(data!![0].toInt() == 0x02){
            power = true
            val data2: Byte = data[1]

            // Range bounds overlap, and the first match wins. 70 selects icon_power4, 50 selects
            // icon_power3, and 20 selects icon_power2. A level of 60 selects icon_power3. Byte
            // values above 127 compare as negative and change no icon.
            if(70 <= data2 && 100 >= data2){
                mIvPower!!.visibility = View.VISIBLE
                mIvPower!!.setImageResource(R.drawable.icon_power4)
            }else if(50 <= data2 && 70 >= data2){
                mIvPower!!.visibility = View.VISIBLE
                mIvPower!!.setImageResource(R.drawable.icon_power3)
            }else if(20 <= data2 && 50 >= data2){
                mIvPower!!.visibility = View.VISIBLE
                mIvPower!!.setImageResource(R.drawable.icon_power2)
            }else if(0 <= data2 && 20 >= data2){
                mIvPower!!.visibility = View.VISIBLE
                mIvPower!!.setImageResource(R.drawable.icon_power1)
            }

        }
    }


    /**
     * 手机录音数据
     */
    override fun onAudioNotify(audioData: ByteArray) {
        // Idle phone audio is kept in mTempLeftHand, so the first words spoken just before the
        // press are not lost.
        if (mWhichEvent == WHICH_EVENT.NONE) {
            //缓存按下前的音频，防止首音丢失
            addTempLeft(audioData)
        }

        if (mWhichEvent == WHICH_EVENT.PHONE) {
            //发送给长连接
            try {
                // The buffer is replayed from its highest index down to 0. An empty VOD_START
                // frame goes out first, and each chunk is saved to aHL and sent as VOD_ING.
                // VOD_START is sent only when the buffer holds data. Any exception stops the flush
                // silently.
                if (mTempLeftHand.size != 0) {
                    for (i in (mTempLeftHand.size - 1) downTo 0) {
                        if (i == mTempLeftHand.size - 1) {
                            var sendData = SendData(ByteArray(0), mIndex, System.currentTimeMillis())
                            //启动
                            tranManager!!.startTran(sendData, mEquipLeft!!, VOD_START)
                        }


                        var sendData2 = SendData(mTempLeftHand[i], mIndex, System.currentTimeMillis())
                       mFileProxy!!.save(mFileProxy!!.aHL, sendData2.byteArray)
                        tranManager!!.startTran(sendData2, mEquipLeft!!, VOD_ING)
                    }
                    mTempLeftHand.clear()
                }
            } catch (e: Exception) {
            }

            var sendData =
                SendData(audioData, mIndex, System.currentTimeMillis())

            tranManager!!.startTran(sendData, mEquipLeft!!, VOD_ING)
        } else if (mWhichEvent != WHICH_EVENT.PHONE && isDelayPhone) {

            closePhone = true

            var sendData = SendData(audioData, mIndex, -1L)
            tranManager!!.startTran(
                sendData,
                mEquipLeft!!,
                VOD_END
            )
        } else if (closePhone && !isDelayPhone) {

            var sendData = SendData(audioDatas, mIndex, -1L)
            for (i in 0 until 6) {
                LOG.e(LOG.TAG_Tran, "发送空白$i")
                tranManager!!.startTran(
                    sendData,
                    mEquipLeft!!,
                    VOD_END
                )
            }
            closePhone = false
        }

    }

    /**
     * closePhone and closeBle mark that an utterance on that side still needs its closing VOD_END
     * frames. power becomes true once a battery report has arrived.
     */
    var closePhone = false
    var closeBle = false
    var power = false
    override fun onItemLongClick(datas: ByteArray) {
        mAudioPorxy.startPlay(datas)
    }


    /**
     * Recording is stopped and the recognition link is closed before the base class is destroyed.
     * The safe call copes with tranManager never having been created.
     */
    override fun onDestroy() {
        mAudioPorxy.stopRecord()
        tranManager?.onDestory()
        super.onDestroy()
    }

     /**
      * Connects the recognition service for both sides. Non-empty text is added to the
      * conversation, with the last flag true for any side other than PHONE. Empty text produces an
      * error message. Recognition errors are ignored.
      */
     fun initLongLinkTranServer() {
        tranManager = TranXinyiLkManager(this, this)
        tranManager!!.initSet(mEquipLeft!!, mEquipRight!!)
        tranManager!!.setRecognitionEvent(object : TranRecognitionEvent {
            override fun onTranAsrMsgError(msg: String) {
                addWrongMsg(msg)
            }

            override fun onTranRecogn(
                index: Long,
                tranStr: String,
                tranTime: Float,
                equipBean: EquipBean
            ) {
                if (!TextUtils.isEmpty(tranStr))
                    addProgress(
                        equipBean.tempIndex,
                        tranStr,
                        tranTime,
                        equipBean.tranSide != TranConstants.TALK_BLE_SIDE.PHONE
                    )
                else
                    addWrongMsg("Said loud")
            }

            override fun onTranRecognError(index: Long, msg: String) {

            }

        })
    }




    /**
     * 耳机音频
     */
    override fun onTranAceStream(datas: ArrayList<ByteArray>, equipBean: EquipBean) {
        try {
            LOG.e("回声", "耳机音频")
            val datas_length: Int = datas.size
            for (i in 0 until datas_length) {
                val data1 = datas[i]
                val before = ValueUtils.toShortArray(data1.sliceArray(0..319))
                val data2 = datas[i]
                val after = ValueUtils.toShortArray(data2.sliceArray(320..639))
                manager.addAec(before)
                manager.addAec(after)
            }
        } catch (e: java.lang.Exception) {
            LOG.e(LOG.TAG_Error, "翻译出错8k?R:${e.message}")
        }
    }

    /**
     * These flags are true only during the short post-release windows: 100 ms for the phone, and
     * 301 ms or 100 ms for the headset depending on whether the button or the headset key ended
     * the press.
     */
    var isDelayPhone = false
    var isDelayBle = false


    var manager: WebRtcManager = WebRtcManager()
    /**
     * Reset to 0 on each press. The delayed check shows a network warning only when the value is 5
     * or more.
     */
    var timeVadL = 0
    var timeVadR = 0
    /**
     * Initialises the WebRtc manager and takes its onNF3 output as the headset audio stream. The
     * vad, NF2 and NF callbacks do nothing.
     */
    private fun initVad() {
        manager.initWebRtc()
        manager.setOnWebRtcListener(object : WebRtcManager.WebRtcListener {
            override fun onVadCheck(mElementArray: WebRtcManager.ElementArray) {

            }

            // Idle headset audio is buffered in mTempRightHand. Forwarding happens only when the
            // right equipment's talk type is QUES.
            override fun onNF3(data: ByteArray) {
                /*确定当前是哪个事件*/
                if (mWhichEvent == WHICH_EVENT.NONE) {
                    addTempRight(data)
                }
                if (mEquipRight!!.tranType == TranConstants.TALK_TYPE.QUES) {
                    if (mWhichEvent == WHICH_EVENT.BLE) {
                        try {
                            // The same replay as the phone side: an empty VOD_START frame, then
                            // the buffered chunks from the highest index down, each saved to aHR
                            // and sent as VOD_ING. Exceptions are swallowed.
                            if (mTempRightHand.size != 0) {
                                for (i in (mTempRightHand.size - 1) downTo 0) {
                                    if (i == mTempRightHand.size - 1) {
                                        var sendData = SendData(
                                            ByteArray(0),
                                            mIndex,
                                            System.currentTimeMillis()
                                        )
                                        //启动
                                        tranManager!!.startTran(
                                            sendData,
                                            mEquipRight!!,
                                            VOD_START
                                        )
                                    }

                                    var sendData2 = SendData(
                                        mTempRightHand[i],
                                        mIndex, System.currentTimeMillis()
                                    )
                                    mFileProxy!!.save(mFileProxy!!.aHR, sendData2.byteArray)
                                    tranManager!!.startTran(
                                        sendData2,
                                        mEquipRight!!,
                                        VOD_ING
                                    )
                                }
                                mTempRightHand.clear()
                            }
                        } catch (e: Exception) {
                        }

                        var sendData =
                            SendData(data, mIndex, System.currentTimeMillis())
                        mFileProxy!!.save(mFileProxy!!.hH, sendData.byteArray)
                        tranManager!!.startTran(sendData, mEquipRight!!, VOD_ING)

                    } else if (mWhichEvent == WHICH_EVENT.NONE && isDelayBle) {
                        //延迟发送

                        closeBle = true
                        var sendData =
                            SendData(data, mIndex, System.currentTimeMillis())
                        mFileProxy!!.save(mFileProxy!!.hH, sendData.byteArray)
                        tranManager!!.startTran(sendData, mEquipRight!!, VOD_ING)
                    } else if (closeBle && !isDelayBle) {

                        // After the window, six VOD_END blank frames close the utterance, and
                        // split is appended to the hH file as a separator.
                        var sendData = SendData(audioDatas, mIndex, -1L)
                        for (i in 0 until 6) {
                            tranManager!!.startTran(
                                sendData,
                                mEquipRight!!,
                                VOD_END
                            )
                        }
                        mFileProxy!!.save(mFileProxy!!.hH, split)
                        closeBle = false
                    }
                }

            }

            override fun onNF2(data: ByteArray) {

            }

            override fun onNF(data: ByteArray) {
            }
        })
    }
}
