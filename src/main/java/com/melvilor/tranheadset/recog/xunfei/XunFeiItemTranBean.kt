/*
 * Gson model holding the text w that getRecgString concatenates.
 */
package com.melvilor.tranheadset.recog.xunfei

import com.google.gson.annotations.SerializedName

class XunFeiItemTranBean{

    @SerializedName("w")
    var w=""

}
