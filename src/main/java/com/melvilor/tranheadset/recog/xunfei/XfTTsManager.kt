/*
 * Turns text into speech with the iFlytek SpeechSynthesizer, saving the audio as a PCM file in
 * external storage. The synthesizer is created once in init. Each onTTs call first clears and
 * reapplies every parameter in setParam, then starts synthesizeToUri with mTtsListener as the
 * callback. The listener stores the buffering and playing percentages and logs each stage. When a
 * run completes without error, it calls PlayRecord, which reads the file at the path onTTs wrote
 * into one byte array and hands it to an EventFile.
 */
package com.melvilor.tranheadset.recog.xunfei

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log

import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener
import com.iflytek.sunflower.FlowerCollector
import com.melvilor.basemodel.utils.LOG

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

//科大讯飞 语音合成

internal class XfTTsManager(var context: Context) {

    //发声人名称
    private var voicer= "xiaoyan"

    /**
     * Stays null if createSynthesizer returns nothing; setParam uses !! on it and is only reached
     * from onTTs after the null check.
     */
    private var mTts: SpeechSynthesizer? = null // 语音合成对象
    // 缓冲进度
    private var mPercentForBuffering = 0
    // 播放进度
    private var mPercentForPlaying = 0


    /**
     * A failed init code is only logged, and onTTs guards only against mTts being null, not
     * against this code.
     */
    init {
        // 初始化合成对象
        mTts = SpeechSynthesizer.createSynthesizer(context) { code ->
            if (code != ErrorCode.SUCCESS) {
                LOG.e(LOG.TAG_Tran, "讯飞翻译 初始化失败")
            }
        }
    }

    /**
     * The returned code only says whether the request started; progress and completion arrive
     * later through mTtsListener.
     */
    fun onTTs(msg:String) {
        if (mTts == null) { LOG.e(LOG.TAG_Tran, "讯飞翻译失败") ; return }

        // 记录分析
        FlowerCollector.onEvent(context, "tts_play")
        // 设置参数
        setParam()

        // PlayRecord reads this same path once synthesis completes.
        val path= Environment.getExternalStorageDirectory().toString()+"/tts.pcm"
        val code = mTts!!.synthesizeToUri(msg, path, mTtsListener)
        if (code != ErrorCode.SUCCESS) {
            LOG.e(LOG.TAG_Tran,"语音合成失败,错误码: $code")
        }
    }

    /**
     * 参数设置
     */
    private fun setParam() {
        // 清空参数
        mTts!!.setParameter(SpeechConstant.PARAMS, null)
        // 根据合成引擎设置相应参数
        mTts!!.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        //设置返回音频数据
        mTts!!.setParameter(SpeechConstant.TTS_DATA_NOTIFY, "1")

        // 设置在线合成发音人
        mTts!!.setParameter(SpeechConstant.VOICE_NAME, voicer)
        //设置合成语速
        mTts!!.setParameter(SpeechConstant.SPEED, "50")
        //设置合成音调
        mTts!!.setParameter(SpeechConstant.PITCH, "50")
        //设置合成音量
        mTts!!.setParameter(SpeechConstant.VOLUME, "50")
        //设置播放器音频流类型
        mTts!!.setParameter(SpeechConstant.STREAM_TYPE, "3")

        //设置播放时请求音频焦点
        mTts!!.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true")

        // 设置音频保存格式和路径
        mTts!!.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm")
        // This is a different path from the one onTTs passes to synthesizeToUri, and PlayRecord
        // reads the onTTs path.
        val path= Environment.getExternalStorageDirectory().toString()+"/msc/tts.pcm"
        mTts!!.setParameter(SpeechConstant.TTS_AUDIO_PATH, path)
    }

    /**
     * 合成回调监听。
     */
    private val mTtsListener = object : SynthesizerListener {

        override fun onSpeakBegin() {
            LOG.e(LOG.TAG_Tran,"讯飞 开始播放")
        }

        override fun onSpeakPaused() {
            LOG.e(LOG.TAG_Tran,"讯飞 暂停播放")
        }

        override fun onSpeakResumed() {
            LOG.e(LOG.TAG_Tran,"讯飞 继续播放")
        }

        override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int,
                                      info: String) {
            // 合成进度
            mPercentForBuffering = percent
            LOG.e(LOG.TAG_Tran, "讯飞 合成进度$percent")
        }

        override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
            // 播放进度
            mPercentForPlaying = percent
            LOG.e(LOG.TAG_Tran, "讯飞 播放进度$percent")
        }

        // A null error means success; only then is the file read back through PlayRecord.
        override fun onCompleted(error: SpeechError?) {
            if (error == null) {
                LOG.e(LOG.TAG_Tran,"讯飞 播放完成")
                //读取文件
                PlayRecord(object :EventFile{

                    override fun onRead(data: ByteArray) {


                    }

                })

            } else  {
                LOG.e(LOG.TAG_Tran,"讯飞 播放出错"+error.getPlainDescription(true))
            }
        }

        // For event type 21001, takes the byte array under the key "buffer" and logs its length
        // and reference.
        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle) {
            // 合成音频数据回调
            if (21001 == eventType) {
                val sid = obj.getByteArray("buffer")
                LOG.e(LOG.TAG_Tran,"讯飞 MscSpeechLog id "+sid!!.size)
                Log.e("MscSpeechLog", "buf is =" + sid!!)
            }
        }
    }

    /**
     * Called once by PlayRecord with the whole file after reading ends.
     */
    interface EventFile {
        fun onRead(data: ByteArray)
    }


    /**
     * Reads the file in 320-byte chunks while available() is above zero and appends each chunk to
     * one growing array before calling event. For example, a 1000-byte file reads 320, 320, 320
     * and 40 bytes, giving 1000 bytes in total. If an exception occurs, such as a missing file, it
     * is logged and onRead is not called.
     */
    fun PlayRecord(event: EventFile?) {
        //待读取的合成音频文件
        val file = File(Environment.getExternalStorageDirectory().path + File.separator + "tts.pcm")

        var bufferSize = 320

        val buffer = ByteArray(bufferSize)

        try {
            val inputStream = FileInputStream(file)
            val bis = BufferedInputStream(inputStream)
            val dis = DataInputStream(bis)

            var byte=byteArrayOf()
            while (dis.available( )>0){
                val count = dis.read(buffer, 0, buffer.size)
                if (count > 0) {
                    // copyOf(count) keeps only the bytes this read filled, so a short last chunk
                    // adds no stale bytes, and each += builds a new array.
                    byte += buffer.copyOf(count)
                }
            }

            //读取结束
            event!!.onRead(byte)

            dis.close()
        } catch (e:Exception ) {
            LOG.e(LOG.TAG_Tran, "讯飞 合成读取失败："+e.message)
        }
    }

}
