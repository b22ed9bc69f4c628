/*
 * Streams externally supplied audio chunks into a cloud SpeechRecognizer and turns its JSON
 * results into recognized sentences for translation. startTran buffers each chunk in mTempDatas
 * and writes it to the recognizer. resetLangues or startLister (after setParam) opens a listening
 * session whose listener appends result text to recTx, using each result's sn to detect a
 * restarted sequence. When a result is marked last, showMsg passes the text, the buffered audio,
 * the chunk index and the start time to transStreamRequest, then reports it to event. onDestory
 * nulls mIat, so every other method's `!!` access fails after it.
 */
package com.melvilor.tranheadset.recog.xunfei

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.bean.langues.languesCN
import com.melvilor.tranheadset.trans.CusTransListner
import com.melvilor.tranheadset.trans.CusTransManager
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.VOD_ING
import com.melvilor.tranheadset.weigth.VOD_START

class TranXfLKManager(context: Context, listner: CusTransListner) :CusTransManager(context, listner){
    var context: Context
    /**
     * Device whose speech is being recognized now; mCacheEquipBean keeps the previous one once the
     * side changes.
     */
    var mCurEquipBean: EquipBean?=null
    var mCacheEquipBean:EquipBean?=null
    var mCurKind = languesCN
    var mTempIndex:Long = -1
    /**
     * Audio of the current utterance, cleared on VOD_START and grown only by VOD_ING chunks.
     */
    var mTempDatas = ByteArray(0)
    /**
     * tagTime of the latest chunk with a positive tagTime; showMsg measures elapsed seconds from
     * it and then zeroes it.
     */
    var lastData = 0L

    /**
     * sn of the last result handled; showMsg sets it back to 0 after each sent sentence.
     */
    var index = 0
    init {
        this.context= context
    }

    /**
     * Created when the object is built; the init callback only logs success or failure.
     */
    private var mIat:SpeechRecognizer?=SpeechRecognizer.createRecognizer(context,
        object :InitListener{
            override fun onInit(code: Int) {
                if (code== ErrorCode.SUCCESS){
                    LOG.e(LOG.TAG_Tran, "讯飞初始化成功")
                }else{
                    LOG.e(LOG.TAG_Tran, "讯飞初始化失败")
                }
            }
        })

    var recTx = ""

    override fun startTran(datas: SendData, equipBean: EquipBean,type:Int) {

        // With no network the chunk is dropped before it is buffered or written.
        if(!isNetworkAvailable(context)){
            return
        }

        // A VOD_START chunk clears the buffer but is not added to it, though it is still written
        // to the recognizer below.
        if(type==VOD_START){
            mTempDatas = byteArrayOf()
        }else if(type==VOD_ING){
            mTempDatas = mTempDatas.plus(datas.byteArray)
        }

        // Empty chunks leave mTempIndex and lastData unchanged.
        if(datas.byteArray.isEmpty()){
            return
        }
        LOG.e(LOG.TAG_Tran,"${equipBean.tranSide}/${datas.byteArray.size}")
        mTempIndex = datas.index

        if(datas.tagTime>0L)lastData = datas.tagTime
        try {
            // writeAudio returns a status code; for the two codes below, the device is
            // re-registered and a new session is started with fresh parameters.
            var writeValue = mIat!!.writeAudio(datas.byteArray,0,datas.byteArray.size)
            if(writeValue == 21004||writeValue == 10109){
                LOG.e(LOG.TAG_Tran,"讯飞重连${writeValue}")
                setEquip(equipBean)
                startLister(equipBean)
            }
        } catch (e: Exception) {
            LOG.e(LOG.TAG_Tran,"讯飞发送语言出错:${e.message}")
        }
    }

    fun resetLangues(equipBean: EquipBean){
        setEquip( equipBean)
        // A running session is stopped only when the target language changes; startLister runs
        // either way.
        if(mIat!!.isListening&&mCurKind!=equipBean.tranLangues!!.trans){
            mIat!!.stopListening()
        }
        mCurKind = equipBean.tranLangues!!.trans
        startLister(equipBean)
    }
    fun setEquip(equipBean: EquipBean){
        // First call fills both fields; a call for the same side only fills a missing cache; a new
        // side moves the current device into the cache. Example: side A, then B gives current B,
        // cache A; B again changes nothing.
        if(mCurEquipBean==null){
            mCurEquipBean = equipBean
            mCacheEquipBean = equipBean
        }else if(mCurEquipBean!!.tranSide==equipBean.tranSide){
            if(mCacheEquipBean==null){
                mCacheEquipBean = equipBean
            }
        }else if(mCurEquipBean!!.tranSide != equipBean.tranSide){
            mCacheEquipBean = mCurEquipBean
            mCurEquipBean = equipBean

        }
    }

    /**
     * setParam must run before startListening so the new session uses this device's language and
     * silence limits.
     */
    fun startLister(equipBean: EquipBean){
        setParam(equipBean)
        mIat!!.startListening(object : RecognizerListener{
            var gson = Gson()
            override fun onVolumeChanged(volume: Int, data: ByteArray) {
            }

            override fun onBeginOfSpeech() {
            }

            override fun onEndOfSpeech() {
                LOG.e(LOG.TAG_Tran, "停止传输")
            }

            override fun onResult(results: RecognizerResult, isLast: Boolean) {
                try {
                    LOG.e(LOG.TAG_Tran,"${mIat!!.getParameter("language")}讯飞 --  : " + results.getResultString() +" / "+isLast+" "+equipBean.tranSide)
                    var bean = gson.fromJson(
                        results.getResultString(),
                        XunFeiBean::class.java)


                    // An sn not above the last one means a new sequence began before the old text
                    // was sent, so that text is discarded. Example: index 3, incoming sn 1 clears
                    // recTx, then index becomes 1.
                    if(index >= bean.sn){
                        LOG.e(LOG.TAG_Tran,"超时:${recTx}${mCacheEquipBean!!.tranSide}")
                        event?.onTranAsrMsgError("识别超时-1")
                        recTx = ""
                    }

                    LOG.e(LOG.TAG_Tran,"正常返回${index}/${bean.sn}")
                    index = bean.sn
                    recTx+=bean.getRecgString()

                    // ls marks the final result of the session, which triggers sending the text.
                    if(bean.ls){
                        LOG.e(LOG.TAG_Tran,"发送${index}/${bean.sn}")
                        showMsg()
                    }
                }catch (e :Exception){
                    // On a parse failure an error is reported, and recTx is kept.
                    event?.onTranAsrMsgError("识别超时-3")

                }

            }

            override fun onError(error: SpeechError) {
               // Each code gets its own error message; the 10118 message is skipped in CONVS_AUTO
               // mode, and only the final branch also sends any text collected so far.
               if(error.errorCode==10108){
                   event?.onTranAsrMsgError("识别超时-2")
               }else if(error.errorCode==20002){
                   event?.onTranAsrMsgError("识别超时-4")
               }else if(error.errorCode==10118){
                   if(equipBean.tranType!=TranConstants.TALK_TYPE.CONVS_AUTO){
                       LOG.e(LOG.TAG_Tran,"您好像没有说话哦")
                       event?.onTranAsrMsgError("您好像没有说话哦")
                   }
               }
                else{
                   LOG.e(LOG.TAG_Tran,"讯飞返回出错：${error.errorCode}/${error.errorDescription}")
                   event?.onTranAsrMsgError("识别超时-5")
                   showMsg()
               }
            }

            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
                LOG.e(LOG.TAG_Tran,"$eventType $arg1 $arg2 $obj")
            }

            // Does nothing while recTx is empty. Elapsed time example: lastData 10000 and now
            // 12500 gives 2.5 seconds.
            private fun showMsg(){
                if(!TextUtils.isEmpty(recTx)){
                    index = 0
                    transStreamRequest!!.trans( getTranBean(equipBean, recTx, mTempDatas,mTempIndex,lastData),equipBean)
                    var lastTime = (System.currentTimeMillis()-lastData).toFloat()/1000
                    event?.onTranRecogn(mTempIndex, recTx,lastTime,equipBean)
                    lastData=0
                    recTx = ""
                }
            }
        })
    }

    fun setParam(equipBean: EquipBean) {
        // Clearing PARAMS drops the previous session's settings before the new ones are applied.
        mIat!!.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎为云端
        mIat!!.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        mIat!!.setParameter(SpeechConstant.RESULT_TYPE, "json");//设置返回结果格式

        val tranLangues = equipBean.tranLangues!!
        LOG.e(LOG.TAG_Tran,"--------------讯飞重设置语言 "+tranLangues.recog)
        mIat!!.setParameter(SpeechConstant.LANGUAGE,tranLangues.recog);
        mIat!!.setParameter(SpeechConstant.VAD_BOS, "4000");//设置语音前端点：最长输入静音时间

        // Automatic conversation ends a sentence after 1000 ms of silence instead of 4000 ms, so
        // it gets results sooner.
        if(equipBean.tranType==TranConstants.TALK_TYPE.CONVS_AUTO){
            mIat!!.setParameter(SpeechConstant.VAD_EOS, "1000");//设置语音后端点
        }else{
            mIat!!.setParameter(SpeechConstant.VAD_EOS, "4000");//设置语音后端点
        }


        mIat!!.setParameter(SpeechConstant.ASR_PTT, "1");

        mIat!!.setParameter(SpeechConstant.SAMPLE_RATE, "16000");//设置16k采样率


        // Audio comes from writeAudio calls in startTran rather than from a device microphone.
        mIat!!.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");//设置外部音频源
    }

    /**
     * Cancels any running session before releasing the recognizer.
     */
    override fun onDestory() {
        mIat?.cancel()
        mIat?.destroy()
        mIat = null
    }
}
