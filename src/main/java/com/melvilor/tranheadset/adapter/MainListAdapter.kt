/*
 * Binds stored talk records to list rows, showing each record's date as a formatted time string
 * and its text, and registers the row container as a child click target so the host can handle
 * taps on a row.
 */
package com.melvilor.tranheadset.adapter

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.greendao.TalkItemBean

class MainListAdapter(data: List<TalkItemBean>?) : BaseQuickAdapter<TalkItemBean, BaseViewHolder>(
    R.layout.item_main_list,
    data) {
    override fun convert(helper: BaseViewHolder, item: TalkItemBean) {
        helper.addOnClickListener(R.id.mRlItem)
        helper.setText(R.id.mTvDate,TimeUtils.millis2String(item.date))
        helper.setText(R.id.mTvContent,item.content)
    }
}
