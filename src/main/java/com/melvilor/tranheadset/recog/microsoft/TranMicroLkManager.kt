/*
 * Streams audio chunks over a MicroSocketUtils socket for recognition and passes each recognised
 * text to the translation request of CusTransManager. The first startTran call only opens the
 * socket, and its audio is not sent. Later calls send their bytes only once onOpen has set
 * canTran. The index, equipment and sentence end time from the most recent call label every
 * result, and onDestory stops sending and ends recognition.
 */
package com.melvilor.tranheadset.recog.microsoft

import android.content.Context
import android.text.TextUtils

import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.trans.CusTransListner
import com.melvilor.tranheadset.trans.CusTransManager

class TranMicroLkManager(conetext: Context, listner: CusTransListner) : CusTransManager(conetext, listner) {

    var microSocketUtils: MicroSocketUtils? = null
    var isInited: Boolean = false
    var canTran: Boolean = false
    var isVadFinish: Boolean = false
    var mTempIndex: Long = 0
    private var mTempEquipBean: EquipBean? = null
    var lastData = 0L
    var startTime = 0L
    /**
     * This array is never reassigned here, so every result is built with an empty byte array.
     */
    var mByteArray=ByteArray(0)
    /**
     * Registers the result callback and starts recognition. The isInited guard in startTran makes
     * this run only once.
     */
    private fun setMicrosocket(equipBean: EquipBean) {
        microSocketUtils = MicroSocketUtils.getInstance()
                .setRecogResultCallBack(object : MicroSocketUtils.RecogResultCallBack {
                    var microText = ""
                    override fun onMessage(txt: String) {
                        // Each result is tagged with the equipment, index and end time from the
                        // latest startTran call.
                        getTransStreamRequest()!!.trans(
                                getTranBean(mTempEquipBean!!, txt, mByteArray, mTempIndex, lastData),
                                mTempEquipBean!!
                        )
                    }

                    // Results may be sent only after the socket reports it is open.
                    override fun onOpen() {
                        startTime = System.currentTimeMillis()
                        canTran = true
                    }

                    override fun onClose() {
                        if (TextUtils.isEmpty(microText)) {
                            return
                        }
                    }
                })
        microSocketUtils!!.startRecog()
    }

    override fun startTran(datas: SendData, equipBean: EquipBean,type:Int) {

        mTempIndex = datas.index

        mTempEquipBean = equipBean

        // a non-zero tag time marks the end of a sentence
        if(datas.tagTime!=0L){
            // A zero tagTime leaves lastData unchanged, so results keep the last sentence-end time
            // that was seen.
            lastData=datas.tagTime
            isVadFinish=true
        }


        // For example, call 1 opens the socket and its chunk is dropped. Call 2 is sent only if
        // onOpen has already fired; otherwise it is dropped as well.
        if (isInited) {
            if (canTran) {
                MicroSocketUtils.getInstance()!!.sendMsg(datas.byteArray)
            }
        } else {
            setMicrosocket(equipBean)
            isInited = true
        }


    }

    override fun onDestory() {
        // Clearing canTran first makes any later startTran calls stop sending before the socket is
        // closed.
        canTran = false
        microSocketUtils?.stopRecog()
    }


}
