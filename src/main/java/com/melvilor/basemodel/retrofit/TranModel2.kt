/*
 * Holds the fields of a translation request; salt is a new random value in [0, Int.MAX_VALUE) for
 * each instance.
 */
package com.melvilor.basemodel.retrofit

import java.util.Random

/**
 * 百度翻译请求参数，appid 与 salt 由请求自身填写
 */
class TranModel2 {
    var q: String = ""
    var from: String = ""
    var to: String = ""
    var appid: String = "YOUR_BAIDU_APPID"
    var salt: Int = Random().nextInt(Int.MAX_VALUE)
    var sign: String = ""
}
