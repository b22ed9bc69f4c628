/*
 * Mutable settings record for one voice message. It holds the device, language pair, talk mode and
 * side the message uses, and its own TranslationQueue for assembling the audio. It also keeps
 * resend bookkeeping and integer device options. Every field has a default, so callers set only
 * what they need.
 */
package com.melvilor.tranheadset.bean

import com.clj.fastble.data.BleDevice
import com.melvilor.tranheadset.bean.langues.LanguesBean
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.queue.TranslationQueue

/**
 * 发送消息类
 */
class EquipBean(){

    var switch: Boolean = true
    /**
     * 当次语音数据拼装核心类
     */
    var queue : TranslationQueue = TranslationQueue()
    /**
     * 使用的那个语音方式
     */
    var device : BleDevice? = null
    /**
     * 翻译语种
     */
    var tranLangues : LanguesBean? = null
    /**
     * 翻译模式类型
     */
    var tranType : TranConstants.TALK_TYPE? = null
    /**
     * 当前语音是左边还是右边
     */
    var tranSide : TranConstants.TALK_BLE_SIDE? = null
    /**
     * 重发的时候用的
     */
    var tempIndex : Long = 0L
    /**
     * 重发计数
     */
    var times : Int = 0


    /**
     * 助眠
     */
   var spk : Int = 0
    /**
     * AI 模式
     */
   var mic : Int = 0
    /**
     * AI 打断时间
     */
   var ai_floor : Int = 0
    /**
     * 降噪模式
     */
   var ai_od : Int = 0
    /**
     * 设备降噪门限
     */
   var ai_thr : Int = 0
    /**
     * AI 降噪门限
     */
   var ai_bypass : Int = 0



    /**
     * Bluetooth is reported as true whenever device is non-null.
     */
    override fun toString(): String {
        return " ## 语言类型： $tranLangues ## 模式类型： $tranType ## 设备位置： $tranSide ## 是否蓝牙 ${device != null}"
    }

}
