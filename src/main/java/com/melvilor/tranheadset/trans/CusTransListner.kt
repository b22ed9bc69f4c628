/*
 * Receives translation errors, translated sentences, and synthesized speech for an earbud as PCM
 * frames plus grouped Opus data.
 */
package com.melvilor.tranheadset.trans

import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.greendao.TalkItemBean

/**
 * 翻译与合成结果回调
 */
interface CusTransListner {
    fun onTransWrong(msg: String)

    fun onTran2Str(tranBean: TalkItemBean)

    /**
     * datas 为 640 字节一帧的 PCM，encodeDatas 为按组合并的 opus 数据
     */
    fun onStr2Stream(datas: ArrayList<ByteArray>, encodeDatas: ArrayList<ByteArray>, equipBean: EquipBean)
}
