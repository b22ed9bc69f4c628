/*
 * Gson model of one parsed result, where ws holds XunFeiItemBean entries that each carry a cw list
 * of XunFeiItemTranBean.
 */
package com.melvilor.tranheadset.recog.xunfei

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class XunFeiBean {

    @SerializedName("ls")
    var ls=false

    @SerializedName("sn")
    var sn=0

    @SerializedName("ws")
    var ws= ArrayList<XunFeiItemBean>()

    /**
     * Joins every w in ws order with no separator; ws [[你],[好,吗]] gives 你好吗, and an empty ws gives
     * an empty string.
     */
    fun getRecgString():String{

        var  wt =""
        val size=ws.size
        for (i in 0 until  size){
            val tSize=ws[i].cw.size
            for (t in 0 until tSize){

                wt+=ws[i].cw[t].w
            }

        }

        return  wt
    }

}
