/*
 * Lists update packages, each row with a file name, a start button and a donut progress view. Taps
 * on the button go to the host as child clicks.
 */
package com.melvilor.tranheadset.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.lzyzsd.circleprogress.DonutProgress
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.BleUpZipBean

class UpDataAdapter(data: MutableList<BleUpZipBean>?) : BaseQuickAdapter<BleUpZipBean, BaseViewHolder>(
    R.layout.item_ble_up,
    data) {
    override fun convert(helper: BaseViewHolder, item: BleUpZipBean) {
        val mTvFileName = helper.getView<TextView>(R.id.mTvFileName)
        val mTvStart = helper.getView<TextView>(R.id.mTvStart)
        val mProgress = helper.getView<DonutProgress>(R.id.mProgress)
        mTvFileName.text = item.file!!.name
        helper.addOnClickListener(R.id.mTvStart)
        // The label is reset on every bind so that a recycled row that showed the preparing text
        // goes back to the start text.
        mTvStart.text = "开始安装"

        // If start is false, the button shows. If start is true and process is 0 or less, the
        // button shows with the preparing label. If process is above 0, for example 40, the button
        // is hidden and the donut shows 40.
        if (item.start){
          if (item.process>0){
              mTvStart.visibility = View.GONE
              mProgress.visibility = View.VISIBLE
              mProgress.setDonut_progress(item.process.toString())
          }else {
              mTvStart.visibility = View.VISIBLE
              mProgress.visibility = View.GONE
              mTvStart.text = "准备"
          }
        }else {
          mProgress.visibility = View.GONE
          mTvStart.visibility = View.VISIBLE
        }
    }
}
