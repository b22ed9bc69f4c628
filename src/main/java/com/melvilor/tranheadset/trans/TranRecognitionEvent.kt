/*
 * Receives recognition results for an earbud, general recognizer errors, and errors tied to one
 * sentence index.
 */
package com.melvilor.tranheadset.trans

import com.melvilor.tranheadset.bean.EquipBean

/**
 * 识别结果回调
 */
interface TranRecognitionEvent {
    fun onTranRecogn(index: Long, tranStr: String, time: Float, equipBean: EquipBean)

    fun onTranAsrMsgError(msg: String)

    fun onTranRecognError(index: Long, msg: String)
}
