/*
 * Runs a two-earpiece conversation screen: each ear's audio goes through its own WebRtcManager, is
 * saved through mFileProxy, and is streamed to a recognition manager whose results appear as
 * progress entries. In hand mode, a press packet from an earpiece sets mWhichEvent to that side,
 * and each onNF3 frame is sent as VOD_ING while the ear is held. After release, a 301 ms window
 * keeps sending frames, and then one empty VOD_END closes the utterance. In auto mode, frames are
 * only saved, and VAD results go to a shared Judgment while mAutoOpen is set. Earpiece packets
 * also switch on echo cancellation and update the power icons, and setConvsState resets the shared
 * press flags whenever the mode changes.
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
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.ble.BleModelEvent
import com.melvilor.tranheadset.recog.xinyi.TranXinyiLkManager
import com.melvilor.tranheadset.trans.CusTransManager
import com.melvilor.tranheadset.trans.TranRecognitionEvent
import com.melvilor.tranheadset.webrtc.Judgment
import com.melvilor.tranheadset.webrtc.WebRtcManager
import com.melvilor.tranheadset.weigth.TalkGesture
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.ValueUtils
import com.melvilor.tranheadset.weigth.VOD_END
import com.melvilor.tranheadset.weigth.VOD_ING
import com.melvilor.tranheadset.weigth.calculateSendBleData
import com.melvilor.tranheadset.weigth.dialog.BleAiDialog
import com.melvilor.tranheadset.weigth.dialog.BleVideoDialog

class TalkConvsAct : BaseTalkAct() {
    var write = true
    var mTvBleLeft: TextView? = null                        //左耳按键
    var mTvBleRight: TextView? = null
    var mIvPassLeft: ImageView? = null                      // 透传
    var mIvPowerLeft: ImageView? = null
    var mIvLanguesLeft: ImageView? = null
    var mIvPowerRight: ImageView? = null

    var mIvPassRight: ImageView? = null
    var mIvLanguesRight: ImageView? = null
    var mIvAuto: ImageView? = null
    var mTvAuto: TextView? = null
    /**
     * Changed through setAutoState and cleared by setConvsState; in auto mode VAD results reach
     * judgment only while it is true, and onItemLongClick refuses playback while it is true.
     */
    var mAutoOpen = false
    var tempType = 0
    /**
     * Counts non-Null VAD frames seen while that ear is held in hand mode; reset on each accepted
     * press and compared against 5 after release.
     */
    var timeVadL = 0;
    var timeVadR = 0;
    var powerL = false;
    var powerR = false;
    /**
     * Collects VAD results from both ears in auto mode; its events go to InitVadListener.
     */
    var judgment = Judgment();
    var managerLeft = WebRtcManager("左耳");
    var managerRight = WebRtcManager("右耳");
    /**
     * Records which ear is currently held in hand mode; a press is accepted only while it is NONE,
     * so at most one ear captures at a time.
     */
    var mWhichEvent = WHICH_EVENT.NONE;

    override fun setInjectBottomLayoutRes(): Int {
        return R.layout.act_inject_convs
    }


    /**
     * Toggled by the long click on the mode switch, only when the "test" preference is set, and
     * pushed to both managers through swithcNs.
     */
    var isNs = true
    override fun initLayoutBeforeInjectBottomLayout(injectView: View?) {
        mTvBleLeft = injectView!!.findViewById(R.id.mTvBleLeft)
        mTvBleRight = injectView.findViewById(R.id.mTvBleRight)
        mIvPassLeft = injectView.findViewById(R.id.mIvPassLeft)
        mIvPassRight = injectView.findViewById(R.id.mIvPassRight)
        mTvAuto = injectView.findViewById(R.id.mTvAuto)
        mIvLanguesLeft = injectView.findViewById(R.id.mIvLanguesLeft)
        mIvLanguesRight = injectView.findViewById(R.id.mIvLanguesRight)
        mIvAuto = injectView.findViewById(R.id.mIvAuto)
        mIvPowerLeft = injectView.findViewById(R.id.mIvPowerLeft)
        mIvPowerRight = injectView.findViewById(R.id.mIvPowerRight)

        initEvent()
        // Needs the views found above; the left equip's tranType decides the layout, and the mode
        // switch always changes both ears together.
        setConvsState(mEquipLeft!!.tranType!!)

        // Posting defers creating tranManager until the current main-thread message has run, so
        // tranManager stays null until then; onDestroy uses ?. to cope with that.
        Handler().post {
            initLongLinkTranServer()
        }
        mIvLanguesLeft!!.setImageResource(getLanguesIcon(mEquipLeft!!))
        mIvLanguesRight!!.setImageResource(getLanguesIcon(mEquipRight!!))
        initBle();
        initVad();
        // The hint dialog appears while the "convs" preference is true, and an unset preference
        // counts as true.
        if (SPUtils.getInstance().getBoolean("convs",true)) {
            CommDialog.newInstance(this)
                .setContent("""1.默认手动模式，长按耳机开始工作，松手结束。
2.右上方更换自动模式。""")!!
                .setSureText("知道了")!!
                .oneClick()!!
                .setClickListen(ConvsSureListener())!!
                .showDialog()
        }
    }


    public fun initBle() {

        mBleModel!!.setBleEvent(BleEventListener(this))
        mBleModel!!.initSet(mEquipLeft!!);
        // The right earpiece is set up 100 ms after the left one rather than in the same step.
        Handler().postDelayed({
            mBleModel!!.initSet(mEquipRight!!);
        }, 100)
    }

    enum class WHICH_EVENT {
        BLE_LEFT,
        BLE_RIGHT,
        NONE;
    }

    private fun initVad() {
        // onNF and onNF3 deliver processed frames and onVadCheck delivers VAD results; in hand
        // mode only onNF3 frames are streamed, while in auto mode both kinds are only saved.
        managerLeft.initWebRtc();
        managerLeft.setOnWebRtcListener(object : WebRtcManager.WebRtcListener {
            override fun onNF(data: ByteArray) {
                if (mEquipLeft!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO) {
                    mFileProxy!!.save(mFileProxy!!.getALNa(), data);
                }
            }

            override fun onNF3(data: ByteArray) {
                if (mEquipLeft!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO) {
                    mFileProxy!!.save(mFileProxy!!.getALNs(), data);

                } else if (mEquipLeft!!.tranType == TranConstants.TALK_TYPE.CONVS_HAND) {
                    // While idle, the frame is also kept through addTempLeft; the checks below
                    // still run for the same frame, so a release-window frame is both kept and
                    // sent.
                    if (mWhichEvent == WHICH_EVENT.NONE) {
                        addTempLeft(data)
                    }
                    if (mWhichEvent == WHICH_EVENT.BLE_LEFT) {
                        var data = SendData(data, mIndex, System.currentTimeMillis());
                        mFileProxy!!.save(mFileProxy!!.getAHL(), data.byteArray)
                        tranManager!!.startTran(
                            data,
                            mEquipLeft!!,
                            VOD_ING
                        );


                    } else if (mWhichEvent == WHICH_EVENT.NONE && isDelayLeft) {
                        // Release window: isDelayLeft stays true for 301 ms after the release
                        // packet, so frames arriving then are still sent, and closeLeft records
                        // that an end marker is owed.
                        closeLeft = true
                        var data = SendData(data, mIndex, System.currentTimeMillis());
                        mFileProxy!!.save(mFileProxy!!.getAHL(), data.byteArray)
                        tranManager!!.startTran(
                            data,
                            mEquipLeft!!,
                            VOD_ING
                        );
                    } else if (closeLeft && !isDelayLeft) {
                        // This branch runs on the first frame after the window closes. It sends
                        // one empty VOD_END with time -1, writes split to the same file and clears
                        // closeLeft so it happens once. Example: with a release at t and frames at
                        // t+280 and t+320, the first frame goes as VOD_ING and the second triggers
                        // VOD_END.
                        var data = SendData(ByteArray(0), mIndex, -1);
                        tranManager!!.startTran(
                            data,
                            mEquipLeft!!,
                            VOD_END
                        );
                        mFileProxy!!.save(mFileProxy!!.getAHL(), split)
                        closeLeft = false
                    }
                }
            }

            override fun onNF2(data: ByteArray) {
            }

        override fun onVadCheck(data: WebRtcManager.ElementArray) {
            // Auto mode passes VAD results to judgment only while the talk is running; hand mode
            // counts voiced frames only while the left ear is held.
            if (mEquipLeft!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO && mAutoOpen) {
                judgment.addLeft(data)
            }else if (mEquipLeft!!.tranType== TranConstants.TALK_TYPE.CONVS_HAND&&mWhichEvent==WHICH_EVENT.BLE_LEFT){
                if (data.state!=WebRtcManager.VadState.Null){
                    timeVadL++;
                }
            }
        }

        })

        // The right ear mirrors the left setup, using the right files, isDelayRight and
        // closeRight.
        managerRight.initWebRtc();
        managerRight.setOnWebRtcListener(object : WebRtcManager.WebRtcListener {
            override fun onNF(data: ByteArray) {
                if (mEquipRight!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO) {
                    mFileProxy!!.save(mFileProxy!!.getARNa(), data);
                }
            }

            override fun onVadCheck(data: WebRtcManager.ElementArray) {
                if (mEquipRight!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO && mAutoOpen) {
                    judgment.addRight(data)
                }else if (mEquipRight!!.tranType==TranConstants.TALK_TYPE.CONVS_HAND&&mWhichEvent==WHICH_EVENT.BLE_RIGHT){
                    if (data.state!=WebRtcManager.VadState.Null){
                        timeVadR++;
                    }
                }
            }

            override fun onNF3(data: ByteArray) {
                if (mEquipRight!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO) {
                    mFileProxy!!.save(mFileProxy!!.getARNs(), data);
                } else if (mEquipRight!!.tranType == TranConstants.TALK_TYPE.CONVS_HAND) {
                    if (mWhichEvent == WHICH_EVENT.NONE) {
                        addTempRight(data)
                    }
                    if (mWhichEvent == WHICH_EVENT.BLE_RIGHT) {
                        var data = SendData(data, mIndex, System.currentTimeMillis());
                        mFileProxy!!.save(mFileProxy!!.getAHR(), data.byteArray)
                        tranManager!!.startTran(
                            data,
                            mEquipRight!!,
                            VOD_ING
                        );
                    } else if (mWhichEvent == WHICH_EVENT.NONE && isDelayRight) {
                        closeRight = true
                        var data = SendData(data, mIndex, System.currentTimeMillis());
                        mFileProxy!!.save(mFileProxy!!.getAHR(), data.byteArray)
                        tranManager!!.startTran(
                            data,
                            mEquipRight!!,
                            VOD_ING
                        );
                    } else if (closeRight && !isDelayRight) {
                        var data = SendData(ByteArray(0), mIndex, -1);
                        tranManager!!.startTran(
                            data,
                            mEquipRight!!,
                            VOD_END
                        );
                        mFileProxy!!.save(mFileProxy!!.getAHR(), split)
                        closeRight = false
                    }
                }
            }

            override fun onNF2(data: ByteArray) {
            }
        })

        judgment.setOnJudgmentEvent(InitVadListener(this))
    }

    /**
     * Set by a release packet, then cleared by a 301 ms delayed post or by setConvsState.
     */
    var isDelayLeft =false
    var isDelayRight = false
    /**
     * Set when a release-window frame was sent; cleared once VOD_END goes out, or by the mode
     * switch.
     */
    var closeLeft = false
    var closeRight = false

    /**
     * Saves one buffer to the side's file and sends it to the given manager as VOD_ING, tagged
     * with mIndex and the caller's tagTime.
     */
    fun calculateJudgment(
        data: ByteArray,
        tagTime: Long,
        tranManager: CusTransManager,
        equipBean: EquipBean
    ) {
        // A zero or negative tagTime, or an empty buffer, is dropped with nothing saved or sent.
        if (tagTime == 0L || data.size <= 0 || tagTime < 0) {
            return
        }
        var sendData = SendData(data, mIndex, tagTime);
        // Any side other than LEFT is treated as right.
        if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
            mFileProxy!!.save(mFileProxy!!.getALS(), data)
            LOG.e("测试AA","左耳 添加")
        } else {
            mFileProxy!!.save(mFileProxy!!.getARS(), data)
        }
        tranManager.startTran(
            sendData,
            equipBean,
            VOD_ING
        );
    }

    fun getLanguesIcon(equipBean: EquipBean): Int {
        return equipBean.tranLangues!!.iconRes
    }

    /**
     * Clears press and auto flags first, so no capture or window carries over. Hand mode then
     * shows the press labels with language names; any other mode shows the pass, language and auto
     * controls.
     */
    fun setConvsState(convsType: TranConstants.TALK_TYPE) {
        mAutoOpen = false
        mWhichEvent = WHICH_EVENT.NONE
        isDelayLeft=false
        isDelayRight=false
        if (convsType == TranConstants.TALK_TYPE.CONVS_HAND) {
            mTvBleLeft!!.visibility = View.VISIBLE
            mTvBleLeft!!.text = mEquipLeft!!.tranLangues!!.name
            mTvBleRight!!.visibility = View.VISIBLE
            mTvBleRight!!.text = mEquipRight!!.tranLangues!!.name
            mIvPassLeft!!.visibility = View.GONE
            mIvPassRight!!.visibility = View.GONE
            mIvLanguesLeft!!.visibility = View.GONE
            mIvLanguesRight!!.visibility = View.GONE
            mIvAuto!!.visibility = View.GONE
            mTvAuto!!.visibility = View.GONE
        } else {
            mIvPassLeft!!.visibility = View.VISIBLE
            mIvPassLeft!!.setImageResource(R.drawable.cir_pass_out)
            mIvPassRight!!.visibility = View.VISIBLE
            mIvPassRight!!.setImageResource(R.drawable.cir_pass_out)
            mTvBleLeft!!.visibility = View.GONE
            mTvBleRight!!.visibility = View.GONE
            mIvLanguesLeft!!.visibility = View.VISIBLE
            mIvLanguesRight!!.visibility = View.VISIBLE
            mIvAuto!!.visibility = View.VISIBLE
            mTvAuto!!.visibility = View.VISIBLE
        }
    }

    fun setAutoState(start: Boolean) {
        // Only the flag and the button's icon and label change here; the VAD listeners read
        // mAutoOpen on every frame.
        mAutoOpen = start
        if (start) {
            mIvAuto!!.setImageResource(R.drawable.icon_stop_get_video)
            mTvAuto!!.setText("点击该按钮结束交谈")
        } else {
            mIvAuto!!.setImageResource(R.drawable.icon_get_video)
            mTvAuto!!.setText("点击该按钮开始交谈")
        }
    }

    private fun initEvent() {
        var gesture = TalkGesture()
        gesture.setGesture(mTvBleLeft!!, LeftGestureListener(this))
        gesture = TalkGesture()
        gesture.setGesture(mTvBleRight!!, RightGestureListener(this))
        // Toggling auto also resets both pass icons to cir_pass_out.
        mIvAuto!!.setOnClickListener {
            setAutoState(!mAutoOpen)
            mIvPassLeft!!.setImageResource(R.drawable.cir_pass_out)
            mIvPassRight!!.setImageResource(R.drawable.cir_pass_out)
        }
        dialog = BleVideoDialog.newInstance(this)
        dialogAi = BleAiDialog.newInstance(this)
        // The activity is registered as seek listener on both dialogs.
        dialog!!.setOnSeekListener(this)
        dialogAi!!.setOnSeekListener(this)
        // A click opens the mic and speaker dialog for both ears. A long click opens the AI dialog
        // only when the "test" preference is set, and returns false so the long click stays
        // unconsumed.
        setSubTitleMsg("音量", View.OnClickListener {

            if (dialog == null && dialog!!.isShowing) {
                return@OnClickListener
            }
            dialog!!.setState(mEquipLeft, mEquipRight)
            dialog!!.show()

        },0,View.OnLongClickListener {
            if (SPUtils.getInstance().getBoolean("test")){
                if (dialogAi == null && dialogAi!!.isShowing) {
                    return@OnLongClickListener false
                }
                dialogAi!!.setState(mEquipLeft, mEquipRight)
                dialogAi!!.show()
            }

            false
        })
        // The mode switch exists only when BaseApplication.isAutoVersion is set.
        if (BaseApplication.isAutoVersion) {
            setSubTitleMsg2(getSubTitleStr(), View.OnClickListener {
                // Before flipping both ears between hand and auto, this stops any running auto
                // talk and clears the end-of-utterance flags, so no VOD_END is left pending from
                // the old mode.
                closeLeft=false
                closeRight=false
                mAutoOpen = false
                setAutoState(mAutoOpen)
                if (mEquipLeft!!.tranType == TranConstants.TALK_TYPE.CONVS_HAND) {
                    mEquipLeft!!.tranType = TranConstants.TALK_TYPE.CONVS_AUTO
                    mEquipRight!!.tranType = TranConstants.TALK_TYPE.CONVS_AUTO
                } else {
                    mEquipLeft!!.tranType = TranConstants.TALK_TYPE.CONVS_HAND
                    mEquipRight!!.tranType = TranConstants.TALK_TYPE.CONVS_HAND
                }
                setConvsState(mEquipLeft!!.tranType!!)
                setSubTitleMsg2(getSubTitleStr())
                mIvPassLeft!!.setImageResource(R.drawable.cir_pass_out)
                mIvPassRight!!.setImageResource(R.drawable.cir_pass_out)
            },View.OnLongClickListener {
                if (SPUtils.getInstance().getBoolean("test")) {
                    isNs = !isNs
                    ToastUtils.showShort("Ns："+isNs)
                    managerLeft.swithcNs(isNs)
                    managerRight.swithcNs(isNs)
                }
                false
            })
        }

        setAutoState(mAutoOpen)
    }
    /**
     * Returns the label of the mode the switch would move to: in auto mode it gives the hand
     * label, and otherwise the auto label.
     */
    public fun getSubTitleStr(): String {
        return if (mEquipLeft!!.tranType!! == TranConstants.TALK_TYPE.CONVS_AUTO){
            "手动"
        }else{
            "自动"
        }
    }

    /**
     * Dispatches earpiece packets by their hex text: "010101" starts a hand-mode capture and
     * "010100" ends it, both ignored in auto mode. "0300" enables AEC, and a first byte of 0x02
     * updates that ear's power icon.
     */
    fun onBleEventSet(data: ByteArray, equipBean: EquipBean) {
        if ("010101" == HexUtil.formatHexString(data) && equipBean.tranType != TranConstants.TALK_TYPE.CONVS_AUTO) {
            if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT && mWhichEvent == WHICH_EVENT.NONE) {
                val nowTime = System.currentTimeMillis()
                // This check debounces each ear: a press within mIntervalTimePress of that ear's
                // last accepted press only shows a toast. Example: if the interval were 1000,
                // presses at 0 and 600 ms would reject the second.
                if (nowTime - timeL > mIntervalTimePress) {
                    // MAX_VALUE makes any check still pending from the previous release see a
                    // negative elapsed time, so that check skips clearWait.
                    mPressDateL = Long.MAX_VALUE
                    addProgressWait(false)
                    isDelayLeft=false
                    timeL = nowTime
                    timeVadL=0
                    LOG.e("测试A","############点击事件 A ${equipBean.tranLangues!!.name}")
                    if (equipBean.queue.isNull()) {
                        mBleModel!!.sendAudio2Ble(equipBean, calculateSendBleData(tag_start))
                    }
                    showAudioRecordingDialog(equipBean)
                    // From here onNF3 streams this ear's frames as VOD_ING until the release
                    // packet arrives.
                    mWhichEvent = WHICH_EVENT.BLE_LEFT
                } else {
                    ToastUtils.showShort("操作频繁")
                }
            } else if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.RIGHT && mWhichEvent == WHICH_EVENT.NONE) {
                val nowTime = System.currentTimeMillis()
                if (nowTime - timeR > mIntervalTimePress) {
                    addProgressWait(true)
                    mPressDateR = Long.MAX_VALUE
                    isDelayRight=false
                    timeR = nowTime
                    timeVadR=0
                    LOG.e("测试A","############点击事件 B ${equipBean.tranLangues!!.name}")
                    if (equipBean.queue.isNull()) {
                        mBleModel!!.sendAudio2Ble(equipBean, calculateSendBleData(tag_start))
                    }
                    showAudioRecordingDialog(equipBean)
                    mWhichEvent = WHICH_EVENT.BLE_RIGHT
                } else {
                    ToastUtils.showShort("操作频繁")
                }
            }

        } else if ("010100" == HexUtil.formatHexString(data) && equipBean.tranType != TranConstants.TALK_TYPE.CONVS_AUTO) {
            if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT && mWhichEvent == WHICH_EVENT.BLE_LEFT) {
                mPressDateL = System.currentTimeMillis()
                // After mDelayTimeWait, the wait is cleared if three things hold: no new segment
                // started (mIndexUp still equals mIndex), isWaitL is still set, and at least
                // mDelayTimeWaitJudge has passed since this release. Five or more voiced VAD
                // frames during the hold then add a network warning.
                Handler().postDelayed({
                    if (mIndexUp == mIndex){
                        if (isWaitL &&  System.currentTimeMillis() - mPressDateL >= mDelayTimeWaitJudge) {
                            LOG.e(LOG.TAG_Tran, "L 操作：${timeVadL}")
                            clearWait()
                            if (timeVadL>=5){
                                addWrongMsg("网络状态不佳")
                            }
                        }
                    }
                }, mDelayTimeWait)
                dissmissAudioDialog()
                isDelayLeft=true
                // Opens the 301 ms release window that onNF3 reads.
                Handler().postDelayed({
                    isDelayLeft = false
                }, 301)
                mBleModel!!.sendAudio2Ble(equipBean, calculateSendBleData(tag_end))
                // Returning to NONE makes onNF3 treat later frames as release-window or idle
                // frames.
                mWhichEvent = WHICH_EVENT.NONE
            } else if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.RIGHT && mWhichEvent == WHICH_EVENT.BLE_RIGHT) {
                mPressDateR = System.currentTimeMillis()
                Handler().postDelayed({
                    if (mIndexUp == mIndex){
                        if ( isWaitR  && System.currentTimeMillis() - mPressDateR >= mDelayTimeWaitJudge) {
                            LOG.e(LOG.TAG_Tran, "R 操作：${timeVadR}")
                            clearWait()
                            if (timeVadR>=5){
                                addWrongMsg("网络状态不佳")
                            }

                        }
                    }

                }, mDelayTimeWait)
                dissmissAudioDialog()
                isDelayRight=true
                Handler().postDelayed({
                    isDelayRight = false
                }, 301)
                mBleModel!!.sendAudio2Ble(equipBean, calculateSendBleData(tag_end))
                mWhichEvent = WHICH_EVENT.NONE
            } else {
                // A release from an ear that isn't the held one, or while nothing is held, goes to
                // dismissLister.
                dismissLister()
            }

        } else if ("0300" == HexUtil.formatHexString(data)) {
            // AEC is enabled on both managers at once, whichever ear sent the packet.
            managerLeft.setAecEnable(true)
            managerRight.setAecEnable(true)

        } else if (data[0].toInt()==0x02){
            // data[1] is a signed byte, so values from 128 up arrive negative and change no icon.
            // 70..100 gives icon_power4, 50..69 icon_power3, 20..49 icon_power2 and 0..19
            // icon_power1. Example: 55 fails the first test, passes the second range and shows
            // icon_power3.
            val progress = data[1];
            if (70>progress||100<progress){
                if (50>progress||70<progress){
                    if (20>progress||50<progress){
                        if (progress >= 0 && 20 >= progress){
                            if (equipBean!!.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
                                mIvPowerLeft!!.visibility = View.VISIBLE
                                mIvPowerLeft!!.setImageResource(R.drawable.icon_power1)
                            } else {
                                mIvPowerRight!!.visibility = View.VISIBLE
                                mIvPowerRight!!.setImageResource(R.drawable.icon_power1)
                            }
                        }
                    }else{
                        if (equipBean!!.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
                            mIvPowerLeft!!.visibility = View.VISIBLE
                            mIvPowerLeft!!.setImageResource(R.drawable.icon_power2)
                        } else {
                            mIvPowerRight!!.visibility = View.VISIBLE
                            mIvPowerRight!!.setImageResource(R.drawable.icon_power2)
                        }
                    }
                }else{
                    if (equipBean!!.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
                        mIvPowerLeft!!.visibility = View.VISIBLE
                        mIvPowerLeft!!.setImageResource(R.drawable.icon_power3)
                    } else {
                        mIvPowerRight!!.visibility = View.VISIBLE
                        mIvPowerRight!!.setImageResource(R.drawable.icon_power3)
                    }
                }
            }else{
                if (equipBean!!.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
                    mIvPowerLeft!!.visibility = View.VISIBLE
                    mIvPowerLeft!!.setImageResource(R.drawable.icon_power4)
                } else {
                    mIvPowerRight!!.visibility = View.VISIBLE
                    mIvPowerRight!!.setImageResource(R.drawable.icon_power4)
                }
            }

        }
    }

    override fun onTranAceStream(datas: java.util.ArrayList<ByteArray>, equipBean: EquipBean) {
        // Each buffer from either side is fed into both managers' AEC input; only the order
        // differs, with the opposite ear's manager fed first.
        if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {

            try {
                for (index in datas.indices) {
                    val data = datas[index]
                    // Each buffer is read as two 320-byte halves, bytes 0..319 and 320..639. A
                    // buffer shorter than 640 bytes makes sliceArray throw, which is caught below
                    // and stops the rest of the batch.
                    val bytes3 = ValueUtils.toShortArray(data.sliceArray(IntRange(0, 319)))
                    val bytes4 = ValueUtils.toShortArray(data.sliceArray(IntRange(320, 639)))
                    managerRight.addAec(bytes3);
                    managerRight.addAec(bytes4);
                    managerLeft.addAec(bytes3);
                    managerLeft.addAec(bytes4);

                }
            } catch (ex: Exception) {
                LOG.e(LOG.TAG_Error, "翻译出问题8k?R:" + ex.message)
            }
        } else {
            try {
                for (index in datas.indices) {
                    val data = datas[index]
                    val bytes3 = ValueUtils.toShortArray(data.sliceArray(IntRange(0, 319)))
                    val bytes4 = ValueUtils.toShortArray(data.sliceArray(IntRange(320, 639)))
                    managerLeft.addAec(bytes3);
                    managerLeft.addAec(bytes4);
                    managerRight.addAec(bytes3);
                    managerRight.addAec(bytes4);

                }
            } catch (ex: Exception) {
                LOG.e(LOG.TAG_Error, "翻译出问题8k?L:" + ex.message)
            }
        }

    }


    override fun onChangeAi(isLeft: Boolean, bypass: Int, od: Int, thr: Int, floor: Int) {
        // toByte keeps only the low 8 bits, so 300 is sent as 44, while the equip keeps the full
        // ints.
        var bs = byteArrayOf(bypass.toByte(), od.toByte(), thr.toByte(), floor.toByte())
        if (isLeft) {
            mEquipLeft!!.ai_bypass = bypass
            mEquipLeft!!.ai_od = od
            mEquipLeft!!.ai_thr = thr
            mEquipLeft!!.ai_floor = floor
            mBleModel!!.writeBleAi(mEquipLeft!!, bs)
        } else {
            mEquipRight!!.ai_bypass = bypass
            mEquipRight!!.ai_od = od
            mEquipRight!!.ai_thr = thr
            mEquipRight!!.ai_floor = floor
            mBleModel!!.writeBleAi(mEquipRight!!, bs)
        }
    }

    /**
     * 切换左右耳MIC与SPK音量大小
     */
    override fun onChange(isLeft: Boolean, mic: Int, spk: Int) {
        // As with the AI values, each int is cut to its low 8 bits before writing, while mic and
        // spk keep the full values.
        var bs = byteArrayOf(mic.toByte(), spk.toByte())
        if (isLeft) {
            mEquipLeft!!.mic = mic
            mEquipLeft!!.spk = spk
            mBleModel!!.writeBleVideo(mEquipLeft!!, bs)
        } else {
            mEquipRight!!.mic = mic
            mEquipRight!!.spk = spk
            mBleModel!!.writeBleVideo(mEquipRight!!, bs)
        }
    }

    fun initLongLinkTranServer() {
        // Both ears share one manager; the recognition callback tells them apart by
        // equipBean.tranSide.
        tranManager = TranXinyiLkManager(this, this)
        tranManager!!.initSet(mEquipLeft!!, mEquipRight!!)
        tranManager!!.setRecognitionEvent(object : TranRecognitionEvent {
            override fun onTranRecogn(
                index: Long,
                tranStr: String,
                time: Float,
                equipBean: EquipBean
            ) {
                if (!TextUtils.isEmpty(tranStr)) {
                    // The last argument is true for any side other than LEFT, placing the result
                    // on the right; equipBean.tempIndex picks the entry.
                    addProgress(
                        equipBean.tempIndex,
                        tranStr,
                        time,
                        equipBean.tranSide != TranConstants.TALK_BLE_SIDE.LEFT
                    );
                } else {
                    // An empty recognition result is shown as an error message instead of a
                    // progress entry.
                    addWrongMsg("Said loud")
                }
            }

            override fun onTranAsrMsgError(msg: String) {
                addWrongMsg(msg);
            }

            override fun onTranRecognError(index: Long, msg: String) {
                }

        })
    }

    var tranManager: TranXinyiLkManager? = null

    override fun onDestroy() {
        // The manager is released before the base class tears down, and skipped if the posted init
        // never ran.
        tranManager?.onDestory()
        super.onDestroy()
    }

    override fun onItemLongClick(datas: ByteArray) {
        // Playback of a stored item is refused while an auto talk is running, so playing it
        // doesn't mix with live capture.
        if (mAutoOpen&&mEquipLeft!!.tranType == TranConstants.TALK_TYPE.CONVS_AUTO){
            ToastUtils.showShort("请先暂停对话")
        }else{
            mAudioPorxy.startPlay(datas);
        }

    }

}
