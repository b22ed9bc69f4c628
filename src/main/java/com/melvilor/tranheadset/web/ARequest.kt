/*
 * A client for the binding service, built lazily with Retrofit and Gson. conectLink posts the
 * phone id with the earbud ids, heart posts a key and a time, and both run asynchronously and
 * report to the caller's callback.
 */
package com.melvilor.tranheadset.web

import com.clj.fastble.data.BleDevice
import com.melvilor.tranheadset.bean.AReqBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 耳机绑定服务：问路模式开始前校验耳机并保持心跳
 */
object ARequest {

    private const val BASE_URL = "https://bind.tranheadset.example/"

    interface Api {
        @FormUrlEncoded
        @POST("link")
        fun conectLink(@Field("phoneId") phoneId: String, @Field("ids") ids: String): Call<AReqBean>

        @FormUrlEncoded
        @POST("heart")
        fun heart(@Field("key") key: String, @Field("time") time: String): Call<AReqBean>
    }

    /**
     * Built on first use and then shared by every call.
     */
    private val api: Api by lazy {
        Retrofit.Builder().baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(Api::class.java)
    }

    /** 耳机的标识即其 MAC */
    @JvmStatic
    fun getId(device: BleDevice?): String = device?.mac ?: ""

    @JvmStatic
    fun conectLink(phoneId: String, ids: ArrayList<String>, callback: Callback<AReqBean>) {
        // The ids are joined with commas, so ["A", "B"] is posted as ids=A,B.
        api.conectLink(phoneId, ids.joinToString(",")).enqueue(callback)
    }

    @JvmStatic
    fun heart(key: String, time: String, callback: Callback<AReqBean>) {
        api.heart(key, time).enqueue(callback)
    }
}
