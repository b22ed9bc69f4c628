/*
 * Renders one row per nearby earpiece found in a scan. Each row shows a signal icon chosen from
 * the device's RSSI, the device name and MAC, a switch showing whether the device is selected, and
 * a left or right side icon that also reflects selection. Taps on the switch go to the host
 * through the adapter's child click mechanism.
 */
package com.melvilor.tranheadset.adapter

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.EarEquipBean
import com.melvilor.tranheadset.weigth.SwitchCusView

class SearchNearEquipAdapter(data: List<EarEquipBean>?) :
    BaseQuickAdapter<EarEquipBean, BaseViewHolder>(R.layout.item_near_equiep, data) {


    override fun convert(helper: BaseViewHolder, item: EarEquipBean) {



        val mIvWift = helper.getView<ImageView>(R.id.mIvWift)
        val mIvSide = helper.getView<ImageView>(R.id.mIvSide)
        val mTvMsg = helper.getView<TextView>(R.id.mTvMsg)
        val mTvMsg2 = helper.getView<TextView>(R.id.mTvMsg2)
        val mSwithcView = helper.getView<SwitchCusView>(R.id.mSwithcView)

        when {
            // RSSI is in dBm, so higher means stronger: -60 gives the third icon, -80 the second,
            // and -85 or lower the first. Branch order matters because -60 also passes the > -85
            // test.
            item.device.rssi > -70 -> mIvWift.setImageResource(R.drawable.icon_wift3)
            item.device.rssi > -85 -> mIvWift.setImageResource(R.drawable.icon_wift2)
            else -> mIvWift.setImageResource(R.drawable.icon_wift1)
        }

        mTvMsg.text = item.device.name
        mTvMsg2.text = item.device.mac
        mSwithcView.setOpened(item.isCheck)
        // When enableBox is false, the switch is given this listener for taps; the listener only
        // shows a fixed short toast.
        mSwithcView.setEnable(item.enableBox,object :SwitchCusView.EnableFalseEvent{
            override fun onEnableFalse() {
                ToastUtils.showShort("正在升级")
            }
        })
        // The side icon has four variants: isLeft picks left or right, and isCheck picks the plain
        // or the crossed-out image.
        if (item.isCheck) {
            if (item.isLeft) {
                mIvSide.setImageResource(R.drawable.icon_phone_left)
            } else {
                mIvSide.setImageResource(R.drawable.icon_phone_right)
            }
        } else {
            if (item.isLeft) {
                mIvSide.setImageResource(R.drawable.icon_phone_left_x)
            } else {
                mIvSide.setImageResource(R.drawable.icon_phone_right_x)
            }
        }


        helper.addOnClickListener(R.id.mSwithcView)

    }
}
