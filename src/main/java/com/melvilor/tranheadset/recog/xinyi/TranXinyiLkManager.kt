/*
 * Streams headset audio to two speech-recognition websocket connections, one per side, and passes
 * each final recognized text on to translation. startTran picks a connection from the talk type
 * and side, sends the audio chunk (an empty one at the end of speech), and records the chunk
 * index, the side's EquipBean and the start time. initSet must run before audio arrives: it opens
 * both connections with each side's recognition language and the shared callback from startWeb.
 * That callback joins final text, finds the EquipBean from the side label, sends the text to
 * transStreamRequest and reports the elapsed seconds to event.
 */
package com.melvilor.tranheadset.recog.xinyi

import android.content.Context
import android.text.TextUtils
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.trans.CusTransListner
import com.melvilor.tranheadset.trans.CusTransManager
import com.melvilor.tranheadset.weigth.TranConstants.TALK_BLE_SIDE
import com.melvilor.tranheadset.weigth.TranConstants.TALK_TYPE
import com.melvilor.tranheadset.weigth.VOD_END
import com.melvilor.tranheadset.weigth.VOD_START
import com.xinyi.newtranxlib.web.NewTranxWebSocketManager
import com.xinyi.newtranxlib.web.bean.Element
import com.xinyi.newtranxlib.web.entrance.NewTranxRecogResp

/**
 * 实时翻译控制
 */
class TranXinyiLkManager(
    var context: Context,
    listner: CusTransListner
) : CusTransManager(context, listner) {

    /**
     * managerL serves the LEFT side in conversation mode or the PHONE side in question mode, and
     * managerR serves the other side; each is created lazily here or in startTran.
     */
    var managerL: NewTranxWebSocketManager? = null
    var managerR: NewTranxWebSocketManager? = null
    /**
     * Start time in milliseconds of the current utterance; it is reset to 0 after each final
     * result is sent.
     */
    var lastData: Long = 0
    var recogResp: NewTranxRecogResp? = null
    var mEquipBeanL: EquipBean? = null
    var mEquipBeanR: EquipBean? = null
    /**
     * Set to true by onError and back to false by start.
     */
    var mIsFalse = false

    /**
     * Passed to each connection's start and compared with Element.side, so a result is routed to
     * the EquipBean of the side that produced it.
     */
    var mSideL: String = "mSideL"
    var mSideR: String = "mSideR"
    var mUrl = "wss://api.open.newtranx.com/speech-api/v3/recognize?"
    var key = "YOUR_NEWTRANX_API_KEY"

    /**
     * Both sides share this field, so a result carries the index of whichever side sent audio most
     * recently.
     */
    var mTempIndex: Long = -1 // 临时序号
    var mTempDatas = ByteArray(0)
    var mContent = ""

    /**
     * The property initializers above run first, so recogResp is set before initSet hands it to
     * the connections.
     */
    init {
        startWeb()
    }

    override fun onDestory() {
        managerL?.stop()
        managerR?.stop()
    }

    override fun startTran(datas: SendData, equipBean: EquipBean, type: Int) {
        // With no network the chunk is dropped and nothing is recorded.
        val isConnect = isNetworkAvailable(context)
        if (!isConnect) {
            LOG.e(LOG.TAG_Tran, "无网络")
            return
        }
        LOG.e("测试B", " --- ${equipBean.tranSide} / $type / ${datas.byteArray.size}")
        // Outside question mode LEFT maps to managerL and every other side to managerR; in
        // question mode PHONE maps to managerL.
        val manager =
            if (equipBean?.tranType != TALK_TYPE.QUES) {
                if (equipBean?.tranSide == TALK_BLE_SIDE.LEFT) {
                    if (managerL == null) {
                        managerL = NewTranxWebSocketManager()
                    }
                    managerL!!
                } else {
                    if (managerR == null) {
                        managerR = NewTranxWebSocketManager()
                    }
                    managerR!!
                }
            } else {
                // 问答式
                if (equipBean?.tranSide == TALK_BLE_SIDE.PHONE) {
                    if (managerL == null) {
                        managerL = NewTranxWebSocketManager()
                    }
                    managerL!!
                } else {
                    if (managerR == null) {
                        managerR = NewTranxWebSocketManager()
                    }
                    managerR!!
                }
            }
        // An empty array on VOD_END ends the stream; VOD_START sends nothing.
        if (type == VOD_END) {
            manager.sendVideo(byteArrayOf())
        } else if (type == VOD_START) {

        } else {
            manager.sendVideo(datas.byteArray)
        }
        mTempIndex = datas.index
        // Store the bean under the same mapping as the connection so the callback can find it by
        // side label.
        if (equipBean?.tranType != TALK_TYPE.QUES) {
            if (equipBean?.tranSide == TALK_BLE_SIDE.LEFT) {
                mEquipBeanL = equipBean
            } else {
                mEquipBeanR = equipBean
            }
        } else {
            // 问答式
            if (equipBean?.tranSide == TALK_BLE_SIDE.PHONE) {
                mEquipBeanL = equipBean
            } else {
                mEquipBeanR = equipBean
            }
        }
        // A tagTime of zero or less keeps the earlier start time.
        if (datas.tagTime > 0L) {
            lastData = datas.tagTime
        }
    }

    val resp: NewTranxRecogResp
        get() = object : NewTranxRecogResp() {
            override fun start() {
                mIsFalse = false
            }

            override fun restart() {

            }

            override fun getData(bean: Element) {
                LOG.e(LOG.TAG_Tran, "新译 : " + bean.content + " " + bean.isFinal)
                // Partial results are only logged; only final ones are translated.
                if (bean.isFinal) {

                    mContent += bean.content
                    if (TextUtils.isEmpty(mContent)) {
                        lastData = 0L
                    } else {
                        // Any side label other than mSideL selects the right-side bean.
                        var equipBean = if (TextUtils.equals(bean.side, mSideL)) {
                            mEquipBeanL!!
                        } else {
                            mEquipBeanR!!
                        }
                        if (lastData == 0L) {
                            lastData = System.currentTimeMillis()
                        }
                        if (!TextUtils.isEmpty(mContent)) {

                            equipBean?.tempIndex = mTempIndex
                            transStreamRequest!!.trans(getTranBean(equipBean, mContent, mTempDatas, mTempIndex, lastData), equipBean)
                            // Example: with lastData 1500 ms in the past, time is 1500 / 1000 =
                            // 1.5 seconds.
                            val time = (System.currentTimeMillis() - lastData).toFloat() / 1000
                            event?.onTranRecogn(mTempIndex, mContent, time, equipBean)
                        } else {
                            LOG.e("测试A", "没有识别内容")
                        }
                        mContent = ""
                        lastData = 0L
                    }
                }
            }

            override fun onError(code: Int, msg: String) {
                LOG.e(LOG.TAG_Tran, "错误 新译 $code - $msg")
                // Clears pending text so it is not merged into the next result.
                mContent = ""
                mIsFalse = true

                event?.onTranRecognError(mTempIndex, code.toString() + msg)
            }
        }

    fun startWeb() {
        recogResp = resp
    }

    /**
     * Both beans need a non-null tranLangues; each side's recognition key is added to the URL as
     * the from parameter.
     */
    fun initSet(left: EquipBean, right: EquipBean) {
        if (managerL == null) {
            managerL = NewTranxWebSocketManager()
        }
        if (managerR == null) {
            managerR = NewTranxWebSocketManager()
        }
        managerL!!.start(mUrl + "from=" + left.tranLangues!!.key_recog, mSideL, key, recogResp)
        managerR!!.start(mUrl + "from=" + right.tranLangues!!.key_recog, mSideR, key, recogResp)
    }

}
