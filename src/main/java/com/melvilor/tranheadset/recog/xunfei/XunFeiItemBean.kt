/*
 * Gson model for one ws entry, whose cw list getRecgString walks.
 */
package com.melvilor.tranheadset.recog.xunfei

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class XunFeiItemBean {

    @SerializedName("cw")
    var cw= ArrayList<XunFeiItemTranBean>()


}
