/*
 * Holds one streaming recognition connection for the whole app. Callers set a callback, open the
 * WebSocket with startRecog, push audio with sendMsg and end with stopRecog. Text frames from the
 * server go to the callback's onMessage, and both a clean close and a failure are reported as
 * onClose.
 */
package com.melvilor.tranheadset.recog.microsoft

import com.melvilor.tranheadset.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * 流式识别长连接：startRecog 连接，sendMsg 发送 16 kHz PCM，onMessage 回调识别文本，stopRecog 关闭
 */
class MicroSocketUtils private constructor() {

    interface RecogResultCallBack {
        fun onMessage(txt: String)
        fun onOpen()
        fun onClose()
    }

    private var mCallBack: RecogResultCallBack? = null
    private var mSocket: WebSocket? = null

    fun setRecogResultCallBack(callBack: RecogResultCallBack): MicroSocketUtils {
        mCallBack = callBack
        return this
    }

    fun startRecog() {
        val request = Request.Builder()
            .url("wss://eastasia.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1")
            .header("Ocp-Apim-Subscription-Key", BuildConfig.microKey)
            .build()
        // OkHttp runs these listener methods on its own thread, not on the main thread.
        mSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                mCallBack?.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                mCallBack?.onMessage(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mCallBack?.onClose()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                mCallBack?.onClose()
            }
        })
    }

    fun sendMsg(data: ByteArray) {
        // Sent as one binary frame; before startRecog or after stopRecog this does nothing.
        mSocket?.send(data.toByteString())
    }

    fun stopRecog() {
        // The callback is cleared before closing, so the close started here never reaches it.
        mCallBack = null
        // 1000 is the WebSocket code for a normal closure.
        mSocket?.close(1000, null)
        mSocket = null
    }

    companion object {
        private val sInstance by lazy { MicroSocketUtils() }

        @JvmStatic
        fun getInstance(): MicroSocketUtils = sInstance
    }
}
