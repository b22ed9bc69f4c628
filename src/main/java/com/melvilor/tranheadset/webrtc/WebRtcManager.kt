/*
 * Runs captured audio through a native Apm processor for echo cancellation, noise suppression and
 * voice detection, and reports grouped results to a listener. initWebRtc must run before up, down,
 * swithcNs or addData, which all dereference apm with !!. addData pairs each captured chunk with
 * one far-end frame queued by addAec, feeds the render stream and then the capture stream, and
 * scores the chunk. After every times chunks it merges them into an ElementArray for onVadCheck.
 */
package com.melvilor.tranheadset.webrtc

import com.sinowave.ddp.audio.aec.Apm
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.weigth.ValueUtils
import kotlin.math.log10
import kotlin.math.sqrt

class WebRtcManager(var tag: String = "") {
    var apm: Apm? = null
    /**
     * Holds the byte chunks split by addData; each call drains every entry it finds.
     */
    var mFirstQues = ArrayList<ByteArray>()
    /**
     * Far-end frames from addAec; addData takes one per processed chunk while isAec is true.
     */
    var mShortQues = ArrayList<ShortArray>()

    /**
     * Elements collected since the last onVadCheck; emptied when a group is emitted.
     */
    var mWaitQues = ArrayList<Element>()
    var mElementQues = ArrayList<Element>()
    var listener: WebRtcListener? = null
    //webrtc数据处理结果
    open class Element {
        var tag = ""
        var vad = false
        var byteArray: ByteArray? = null
        var soundStrength = 0
        var processCapture = 0//NS处理返回值
        override fun toString(): String {
            return "\n###WebRtc### VAD:$vad 声强:$soundStrength 长度："+byteArray!!.size+"   第几个：$tag"
        }
    }

    open class ElementArray {

        var array = byteArrayOf()
        /**
         * Starts at -99 and each element's soundStrength is added on top, so eight chunks at -40
         * give -419 rather than -320.
         */
        var strengthAll = -99
        /**
         * Starts at -99, the floor of calcDecibelLevel, so the first element always matches or
         * raises it.
         */
        var strengthMax = -99
        var state = VadState.Null
        override fun toString(): String {
            return "\n###数据### VAD:$state 声强总:$strengthAll 长度："+array.size
        }
    }
    interface WebRtcListener {
        fun onNF(data: ByteArray)//降噪前数据1
        fun onNF2(data: ByteArray)//降噪前数据2(扬声器)
        fun onNF3(data: ByteArray)//降噪前数据3(处理流数据)
        fun onVadCheck(data: ElementArray)
    }

    fun setOnWebRtcListener(listener: WebRtcListener){
        this.listener = listener
    }
    //重采样滤波器状态
    var filter = IntArray(8)
    enum class VadState {
        Half, Null, Full
    }
    /**
     * Returns an array twice the input length, filled by the native upsampler.
     */
    fun up(shortArrays: ShortArray): ShortArray {
        val dataTemp = ShortArray(shortArrays.size * 2)
        apm!!.dataUpSampler(shortArrays, dataTemp, filter)
        return dataTemp
    }

    /**
     * Output is half the input length, so an odd input length drops one sample from the size.
     */
    fun down(shortArrays: ShortArray): ShortArray {
        val dataTemp = ShortArray(shortArrays.size / 2)
        apm!!.dataDownSampler(shortArrays, dataTemp, filter)
        return dataTemp
    }
    //降噪开关
    fun swithcNs(isOpen :Boolean){
        apm!!.NS(isOpen)
        apm!!.NSSetLevel(Apm.NS_Level.Moderate)
}
    //初始化
    fun initWebRtc(): Boolean {
        return try {
            apm = Apm(false, false, false, false, false, false, false)
            //VAD
            apm!!.VAD(true)
            apm!!.VADSetLikeHood(Apm.VAD_Likelihood.VeryLowLikelihood)
            //降噪开启
            apm!!.NS(true)
            apm!!.NSSetLevel(Apm.NS_Level.VeryHigh)
            //回音消除开启
            apm!!.AEC(true)
            apm!!.AECSetSuppressionLevel(Apm.AEC_SuppressionLevel.HighSuppression)
            //滤波器清空
            for (i in filter.indices) {
                filter[i] = 0
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun addData(data: ByteArray, time: Int) {
        //分组向Webrtc送人
        if (data.size >= 2 * BaseApplication.codeHz) {
            val d1 = data.sliceArray(0 until BaseApplication.codeHz)
            val d2 = data.sliceArray(BaseApplication.codeHz until data.size)
            mFirstQues.add(d1)
            mFirstQues.add(d2)
        } else {
            mFirstQues.add(data)
        }
        //判断需要送人的循环次数（分组后）
        val size = mFirstQues.size
        for (i in 0 until size) {
            //第一步
            val data1 = mFirstQues.removeAt(0)
            val e = Element()
            // tag is the chunk's position within this call, not a running count.
            e.tag = i.toString()
            //第二步
            val dataShort = ValueUtils.toShortArray(data1)
            //第三步
            apm!!.setStreamDelay(time)
            //第四步
            if (mShortQues.size >0 && isAec) {
                //当有AEC
                var sh = mShortQues.removeAt(0)
                listener?.onNF(data1)
                if (sh.size !=160){
                    LOG.e(LOG.TAG_Tran,"s1空 ${sh.size}")
                    sh = ShortArray(160)
                }
                apm!!.ProcessRenderStream(sh, 0)
                listener?.onNF2(ValueUtils.toByteArray(sh))
            }else{
                listener?.onNF(data1)
                listener?.onNF2(data1)
                apm!!.ProcessRenderStream(ShortArray(160), 0)
                isAec = false
            }
            //第五步
            e.processCapture = apm!!.ProcessCaptureStream(dataShort, 0)
            listener?.onNF3(ValueUtils.toByteArray(dataShort))
            //第六步
            e.vad = apm!!.VADHasVoice()
            e.byteArray = ValueUtils.toByteArray(dataShort)
            //第七步
            e.soundStrength = calcDecibelLevel(ValueUtils.toShortArray(e.byteArray!!))

            mElementQues.add(e)
            mWaitQues.add(e)
            // 凑够数据就向上层发送
            if (index == times) {
                val result = ElementArray()
                index = 1
                mElementQues.clear()
                var hasvoiceNum = 0
                val size2 = mWaitQues.size
                for (k in 0 until size2) {
                    val element = mWaitQues.removeAt(0)
                    val byteArray = element.byteArray!!
                    result.array += byteArray
                    result.strengthAll += element.soundStrength
                    if (element.soundStrength > result.strengthMax) {
                        result.strengthMax = element.soundStrength
                    }
                    if (element.vad) {
                        hasvoiceNum += 1
                    }
                }
                // With 8 chunks, 8 voiced gives Full, 5 to 7 give Half because they exceed 4, and
                // 4 or fewer give Null.
                if (hasvoiceNum == size2) {
                    result.state = VadState.Full
                } else if (hasvoiceNum > size2 / 2) {
                    result.state = VadState.Half
                } else {
                    result.state = VadState.Null
                }
                listener?.onVadCheck(result)

            } else {
                index += 1
            }
        }
    }

    /**
     * Set by setAecEnable and cleared by addData when the far-end queue runs dry.
     */
    var isAec = false
    /**
     * Number of chunks merged into one ElementArray.
     */
    var times = 8
    var index = 1

    fun clearAec(){
        mShortQues.clear()
    }
    fun addAec(s: ShortArray){
        mShortQues.add(s)
    }
    fun setAecEnable(boolean: Boolean){
        isAec = boolean
    }

    /**
     * Returns the RMS level in dBFS, 0 at full scale; a constant 3277 gives about -20. Levels
     * below -99, silence among them, give -99, and an empty buffer gives NaN, which toInt turns
     * into 0.
     */
    fun calcDecibelLevel(buffer: ShortArray): Int {
        var rms = 0.0
        for (l in buffer) {
            val db = l / 32768.0
            rms += db * db
        }
        rms /= buffer.size
        return (20 * log10(sqrt(rms))).toInt().coerceAtLeast(-99)
    }
}
