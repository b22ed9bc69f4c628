/*
 * Holds a translation response; each TransResult pairs a source segment with its translated text,
 * and every field starts empty.
 */
package com.melvilor.basemodel.retrofit

/**
 * 百度翻译返回：{from, to, trans_result:[{src, dst}]}，出错时 trans_result 为空
 */
class TranRespModel2 {
    var from: String = ""
    var to: String = ""
    var trans_result: List<TransResult> = ArrayList()

    class TransResult {
        var src: String = ""
        var dst: String = ""
    }
}
