/*
 * Sends each audio chunk as one HTTP POST to the speech-to-text REST endpoint and passes the
 * returned display text on for translation. startTran puts a WAV header in front of the raw PCM
 * and posts it asynchronously with OkHttp. The JSON response is parsed into MSKBean. Network
 * failures and parse errors both go to onTranRecognError with the chunk's index. Each call is
 * independent, so results can arrive in a different order from the requests.
 */
package com.melvilor.tranheadset.recog.microsoft

import android.content.Context

import com.google.gson.Gson
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.SendData
import com.melvilor.tranheadset.trans.CusTransListner
import com.melvilor.tranheadset.trans.CusTransManager

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class TranMicroSkManager(context: Context, listner: CusTransListner) : CusTransManager(context, listner) {
    var context = context
    /**
     * Declares the body as 16 kHz PCM WAV, matching the Content-type header below.
     */
    val WAV = "audio/wav;codec=\"audio/pcm\"; samplerate=16000".toMediaTypeOrNull()


    override fun startTran(datas: SendData, equipBean: EquipBean, type: Int) {
        val BASE_URL = "https://eastasia.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1?language="

        val tranLangues = equipBean.tranLangues

        // The recognition language code is appended as the language query parameter. A null
        // tranLangues throws before any request is made.
        val url = BASE_URL + tranLangues!!.recog

        // A new client is built for every chunk.
        val okHttpClient = OkHttpClient()

        // the raw PCM data is sent with a WAV header in front
        val body = RequestBody.create(WAV, addBytes(WriteWaveFileHeader(), datas.byteArray))
        val request = Request.Builder()
                .header("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY")
                .addHeader("Content-type", "audio/wav; codec=\"audio/pcm\"; samplerate=16000")
                .addHeader("Accept", "application/json;text/xml")
                .addHeader("Accept-Encoding", "identity")
                .post(body)
                .url(url)
                .build()
        // The time the request started, not the time of the response, is passed as the result's
        // time.
        val recogTimeStar = System.currentTimeMillis()

        val call = okHttpClient.newCall(request)

        call.enqueue(object : Callback {
            // OkHttp calls this on its own thread when the request cannot be completed.
            override fun onFailure(call: Call, e: IOException) {
                event?.onTranRecognError(datas.index, e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val gson = Gson()
                    // The body can be read only once. A missing body or JSON that does not parse
                    // throws, and the catch below reports it.
                    val bean = gson.fromJson(response.body!!.string(), MSKBean::class.java)

                    getTransStreamRequest()!!.trans(
                            getTranBean(equipBean, bean.displayText, datas.byteArray, datas.index, recogTimeStar),
                            equipBean
                    )

                } catch (e: Exception) {
                    event?.onTranRecognError(datas.index, e.message.toString())
                }

            }
        })

    }


    /**
     * Concatenates data1 then data2 into a new array; for example, [1,2] and [3] give [1,2,3].
     */
    fun addBytes(data1: ByteArray, data2: ByteArray): ByteArray {
        val data3 = ByteArray(data1.size + data2.size)
        System.arraycopy(data1, 0, data3, 0, data1.size)
        System.arraycopy(data2, 0, data3, data1.size, data2.size)
        return data3
    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    override fun onDestory() {

    }
}
