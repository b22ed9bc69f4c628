/*
 * Turns a talk item's recognised text into translated text and then into speech audio for a
 * headset, using four asynchronous HTTP steps. trans sends a signed GET for the translation, and
 * getTranCall's callback joins the result onto the bean and reports it with onTran2Str. It then
 * calls trans4StreamGetToken, whose callback passes the returned token to trans4Stream.
 * trans4Stream posts SSML built by makeStreamXml, cuts the PCM reply into 640-byte frames,
 * Opus-encodes them and hands both forms to onStr2Stream. The retry counter tranFail and the group
 * size tagTime are shared by every request made through one instance.
 */
package com.melvilor.tranheadset.trans

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.melvilor.basemodel.retrofit.TranModel2
import com.melvilor.basemodel.retrofit.TranRespModel2
import com.melvilor.basemodel.utils.LOG
import com.melvilor.basemodel.utils.Md5
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.langues.LanguesBean
import com.melvilor.tranheadset.bean.langues.languesAR
import com.melvilor.tranheadset.bean.langues.languesCN
import com.melvilor.tranheadset.bean.langues.languesDE
import com.melvilor.tranheadset.bean.langues.languesEN
import com.melvilor.tranheadset.bean.langues.languesES
import com.melvilor.tranheadset.bean.langues.languesFR
import com.melvilor.tranheadset.bean.langues.languesIT
import com.melvilor.tranheadset.bean.langues.languesJP
import com.melvilor.tranheadset.bean.langues.languesPT
import com.melvilor.tranheadset.bean.langues.languesRU
import com.melvilor.tranheadset.greendao.TalkItemBean
import com.melvilor.tranheadset.webrtc.OpusJni
import com.melvilor.tranheadset.webrtc.OpusJni2
import com.melvilor.tranheadset.webrtc.WebRtcManager
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.ValueUtils
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/*
* 合成流式翻译
* */
class TransStreamRequest(var mContext: Context, var listner: CusTransListner) {
    val JSON = "application/json; charset=utf-8".toMediaTypeOrNull();//消息类型
    val TX = "text/plain; charset=utf-8".toMediaTypeOrNull();//消息类型
    /**
     * Counts network failures of the translation step across all beans on this instance. Every
     * response resets it to 0, whether or not the response parses. A failure is retried only while
     * the count stays at or below 5, so the sixth failure in a row ends the retries.
     */
    var tranFail = 0//翻译失败次数
    var manager = WebRtcManager()

    /**
     * The WebRtc manager is set up once, when the request object is created, before any
     * translation can run.
     */
    init {
        manager.initWebRtc()
    }

    //翻译内容的回调
    fun getTranCall(tranBean: TalkItemBean, equipBean: EquipBean): Callback {
        // The start time is taken when the callback is built, just before enqueue, so the measured
        // time covers the whole translation round trip.
        val tranTimes = System.currentTimeMillis()
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listner?.onTransWrong("翻译超时-2")
                LOG.e(LOG.TAG_Tran, "翻译翻译出错 文本" + tranBean?.content + " // " + e?.message)
                //重新翻译
                tranFail++
                if (tranFail <= 5) {
                    LOG.e(LOG.TAG_Tran, "重新翻译" + e.message)
                    // The retry reuses the same bean and equipment and builds a new client and
                    // call through trans. Every failure, retried or not, is first reported as
                    // "翻译超时-2".
                    trans(tranBean, equipBean)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    tranFail = 0
                    var infoStr = response.body!!.string()
                    LOG.e(LOG.TAG_Tran, "翻译$infoStr")
                    // An empty trans_result list throws on the get(0) below. That is caught and
                    // reported as "翻译超时-1".
                    var bean = Gson().fromJson<TranRespModel2>(infoStr, TranRespModel2::class.java)
                    //第一条结果为空则不处理
                    val dst = bean.trans_result.get(0).dst
                    // Only the first segment is checked. An empty first dst ends the step quietly,
                    // with no callback and no speech request.
                    if (TextUtils.isEmpty(dst)) return
                    //循环把翻译内容拼接起来
                    for (i in bean.trans_result.indices) {
                        // The segments are appended to whatever translation the bean already
                        // holds, so earlier text stays in front.
                        tranBean.translation = tranBean.translation + bean.trans_result.get(i).dst
                    }

                    //结束时间
                    val endTime = System.currentTimeMillis()
                    //耗时(秒)
                    val f = 1f * (endTime - tranTimes) / 1000
                    // Elapsed seconds as a float. For example, 1500 ms gives 1500 / 1000 = 1.5.
                    tranBean.transTime = f
                    //先回调 翻译文本
                    listner?.onTran2Str(tranBean)
                    // The speech step starts only after the text has been reported, and only from
                    // a response that got this far.
                    trans4StreamGetToken(tranBean.translation, equipBean)
                } catch (e: Exception) {
                    try {
                        // The body may already have been read above, so a second read can fail.
                        // That failure is swallowed so the error callback below still runs.
                        LOG.e(LOG.TAG_Tran, "翻译文本后过程出错" + e.message + " / " + response.body!!.string())
                    } catch (e: Exception) {

                    }
                    listner?.onTransWrong("翻译超时-1")
                }
            }
        }
    }

    //1.翻译
    fun trans(tranBean: TalkItemBean, equipBean: EquipBean) {
        var bean = TranModel2()
        // Empty content returns before any request is made, and no callback fires.
        if (TextUtils.isEmpty(tranBean.content)) return
        //百度翻译拼接地址
        bean.q = tranBean.content
        val tranLangues = equipBean.tranLangues!!
        if (tranLangues.recog == languesCN) {
            // The source language is stated only when recognition was Chinese. Every other case
            // leaves detection to the service.
            bean.from = languesCN
        } else {
            bean.from = "auto"
        }
        bean.to = tranLangues.key_trans
        // The signature is the MD5 of appid, raw query text, salt and account key joined in that
        // order. The query is signed unencoded but sent URL-encoded.
        val src = bean.appid.toString() + bean.q + bean.salt.toString() + "YOUR_BAIDU_SECRET_KEY"
        val sign = Md5.getMD5(src)
        bean.sign = sign

        val url =
            "https://fanyi-api.baidu.com/api/trans/vip/translate?q=" + URLEncoder.encode(bean.q, "UTF-8") + "&from=" + bean.from + "&to=" + bean.to + "&appid=" + bean.appid + "&salt=" + bean.salt + "&sign=" + bean.sign

        LOG.e(LOG.TAG_Tran, "地址：" + url)
        // Each call builds a new client with its own connection pool and 20-second timeouts, and
        // this pattern repeats in the other two steps.
        val mOkHttpClient = OkHttpClient().newBuilder()
            .connectionPool(ConnectionPool())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()

        var build = Request.Builder()
            .get()
            .url(url).build()
        mOkHttpClient.connectionPool//获取连接池
        val newCall = mOkHttpClient.newCall(build)
        newCall.enqueue(getTranCall(tranBean, equipBean));
    }

    //合成
    fun trans4StreamGetToken(transContent: String, equipBean: EquipBean) {
        // The token request carries an empty body, and its headers declare a length of 0.
        val body = RequestBody.create(JSON, Gson().toJson(""))
        val hsmClient = OkHttpClient().newBuilder()
            .connectionPool(ConnectionPool())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
        // The token request is authorised by the subscription key header, and the body text of a
        // successful response is used as the token.
        val call = hsmClient.newCall(Request.Builder()
            .post(body)
            .header("Content-type", "application/x-www-form-urlencoded") //请求体类型
            .header("Content-Length", "0") //body的大小
            .header(
                "Ocp-Apim-Subscription-Key",
                "YOUR_SPEECH_SUBSCRIPTION_KEY"
            ) //订阅密钥
            .url("https://eastasia.api.cognitive.microsoft.com/sts/v1.0/issueToken").build()
        )


        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LOG.e(LOG.TAG_Tran, "鉴权失败" + e.message)
                listner?.onTransWrong("合成超时-3")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    LOG.e("测试合成", "$transContent / $response")
                    val infoStr = response.body!!.string()
                    // Synthesis goes ahead only for a successful response with a non-empty token
                    // and non-empty text. Any other case is only logged, with no error callback.
                    if (response.isSuccessful && !TextUtils.isEmpty(infoStr) && !TextUtils.isEmpty(transContent) && equipBean != null) {
                        //用token合成语音(直接转流)
                        trans4Stream(infoStr, transContent, equipBean)
                    } else {
                        LOG.e("测试合成", "异常 $transContent")
                    }

                } catch (e: Exception) {
                    LOG.e("测试合成", "异常 " + e.toString())
                }
            }
        })
    }

    /**
     * The number of consecutive Opus frames merged into one group in trans4Stream.
     */
    var tagTime = 6

    //3.根据token、翻译文本合成语音
    fun trans4Stream(token: String, transContent: String, equipBean: EquipBean) {
        var langue = equipBean.tranLangues!!
        // The target language in tranLangues.trans picks the voice and locale for the SSML.
        val xml = makeStreamXml(transContent, langue)
        val body = RequestBody.create(TX, xml)

        val hsmClient = OkHttpClient().newBuilder()
            .connectionPool(ConnectionPool())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
        // The requested output is raw 16 kHz, 16-bit mono PCM. At that rate one 640-byte frame is
        // 320 samples, or 20 ms of audio.
        val request = Request.Builder()
            .header("Authorization", "Bearer " + token) //带着token鉴权
            .header("Content-Type", "application/ssml+xml")
            .header("X-Microsoft-OutputFormat", "raw-16khz-16bit-mono-pcm")
            .header("User-Agent", "tranlateble")
            .header("Content-Length", "" + xml.toByteArray().size)
            .post(body)
            .url("https://eastasia.tts.speech.microsoft.com/cognitiveservices/v1")
            .build()
        hsmClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LOG.e(LOG.TAG_Tran, "转流失败" + e.message)
                    listner?.onTransWrong("合成超时-2")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // An error status carries a message, not speech.
                        if (!response.isSuccessful) {
                            // An HTTP error status is reported with its code, and no audio is
                            // processed.
                            listner?.onTransWrong("合成失败-" + response.code)
                            return
                        }
                        var bytes = response.body!!.bytes()
                        LOG.e(LOG.TAG_Tran, "合成" + bytes.size)
                        // A zero-length reply ends the step quietly, with no callback.
                        if (bytes.size == 0) return
                        //取末尾的2个字节用于补齐
                        var last = bytes.copyOfRange(bytes.size - 2, bytes.size)
                        //计算补齐的数量
                        if (bytes.size.rem(640) != 0) {
                            // Each loop pass adds 2 bytes. For example, 1000 bytes leaves 1000 %
                            // 640 = 360, so (640 - 360) / 2 = 140 passes add 280 bytes and give
                            // 1280, which is exactly 2 frames.
                            var size = (640 - bytes.size.rem(640)) / 2
                            for (i in 0 until size) {
                                bytes += last
                            }
                        }
                        //按照640一帧,分片计算
                        val piceCount = ceil(bytes.size / 640.0).toInt()
                        val alls = ArrayList<ByteArray>()
                        val opus = ArrayList<ByteArray>()
                        var opusSum = ByteArray(0)//合并opus计算
                        for (i in 0..piceCount - 1) {
                            var start = (640.0 * i).toInt()
                            var end = (start + 640.0).toInt()
                            // The end is clamped to the array size, so a short last frame is kept
                            // rather than read past the end.
                            if (end > bytes.size) end = bytes.size
                            if (end >= bytes.size) end = bytes.size
                            var byteArray = bytes.copyOfRange(start, end)
                            alls.add(byteArray)
                            //按耳机左右侧选择编码器转opus
                            val shorts = ValueUtils.toShortArray(byteArray)
                            // Right-side headsets use the OpusJni2 encoder and every other side
                            // uses OpusJni, both at BaseApplication.codeHz.
                            var changeOpus = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.RIGHT) {
                                OpusJni2.opusEncoder(shorts, BaseApplication.codeHz)
                            } else {
                                OpusJni.opusEncoder(shorts, BaseApplication.codeHz)
                            }
                            opusSum += changeOpus
                            //每tagTime帧合并为一组
                            if ((i + 1) % tagTime == 0 || i == piceCount - 1) {
                                opus.add(opusSum)
                                opusSum = ByteArray(0)
                            }
                        }
                        //回调音源出去
                        listner?.onStr2Stream(alls, opus, equipBean);
                    } catch (e: Exception) {
                        // Any exception while slicing or encoding is reported as a synthesis
                        // timeout.
                        listner?.onTransWrong("合成超时-1")
                    }
                }
            })
    }

    //2.生成合成XML
    private fun makeStreamXml(transContent: String, tran: LanguesBean): String {
        // The US English voice is the default, used when the target language matches none of the
        // branches below.
        var name = "Microsoft Server Speech Text to Speech Voice (en-US, ZiraRUS)"
        var Language = "en-US"
        when (tran.trans) {
            languesCN -> {
                Language = "zh-CN"
                name = "Microsoft Server Speech Text to Speech Voice (zh-CN, HuihuiRUS)"
                LOG.e(LOG.TAG_Tran, "中文-合成")
            }
            languesEN -> {
                Language = "en-US"
                name = "Microsoft Server Speech Text to Speech Voice (en-US, ZiraRUS)"
                LOG.e(LOG.TAG_Tran, "英语-合成")
            }
            languesJP -> {
                Language = "ja-JP"
                name = "Microsoft Server Speech Text to Speech Voice (ja-JP, HarukaRUS)"
                LOG.e(LOG.TAG_Tran, "日语-合成")
            }
            languesDE -> {
                Language = "de-DE"
                name = "Microsoft Server Speech Text to Speech Voice (de-DE, HeddaRUS)"
                LOG.e(LOG.TAG_Tran, "德语-合成")
            }
            languesRU -> {
                Language = "ru-RU"
                name = "Microsoft Server Speech Text to Speech Voice (ru-RU, EkaterinaRUS)"
                LOG.e(LOG.TAG_Tran, "俄语-合成")
            }
            languesFR -> {
                Language = "fr-FR"
                name = "Microsoft Server Speech Text to Speech Voice (fr-FR, HortenseRUS)"
                LOG.e(LOG.TAG_Tran, "法语-合成")
            }
            languesAR -> {
                Language = "ar-EG"
                name = "Microsoft Server Speech Text to Speech Voice (ar-EG, Hoda)"
                LOG.e(LOG.TAG_Tran, "阿拉伯-合成")
            }
            languesPT -> {
                Language = "pt-PT"
                name = "Microsoft Server Speech Text to Speech Voice (pt-PT, HeliaRUS)"
                LOG.e(LOG.TAG_Tran, "葡萄牙-合成")
            }
            languesIT -> {
                Language = "it-IT"
                name = "Microsoft Server Speech Text to Speech Voice (it-IT, LuciaRUS)"
                LOG.e(LOG.TAG_Tran, "意大利-合成")
            }
            languesES -> {
                Language = "es-ES"
                name = "Microsoft Server Speech Text to Speech Voice (es-ES, HelenaRUS)"
                LOG.e(LOG.TAG_Tran, "西班牙-合成")
            }
        }
        //解决特殊字符
        var xml = """<speak version='1.0' xml:lang='$Language'><voice xml:lang='$Language' xml:gender='Female'
name='$name'>
${TextUtils.htmlEncode(transContent)}
</voice></speak>"""
        return xml
    }

}
