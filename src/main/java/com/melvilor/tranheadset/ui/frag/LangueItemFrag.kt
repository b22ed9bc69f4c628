/*
 * Shows one language's name and description, coloured main_color when selected and gray otherwise.
 * setPram must be called before the view is built, because initConfig dereferences bean with !!.
 * Selection arrives in two ways. One is an EventBus ItemLanguesEvent, filtered by the my flag and
 * matched against pos. The other is a direct call to setTitle.
 */
package com.melvilor.tranheadset.ui.frag

import android.annotation.SuppressLint
import android.text.TextUtils

import com.melvilor.basemodel.ui.BaseFrag
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.ItemLanguesEvent
import com.melvilor.tranheadset.bean.langues.LanguesBean

import kotlinx.android.synthetic.main.frag_langues_item.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@SuppressLint("ValidFragment")
class LangueItemFrag : BaseFrag() {

    var bean: LanguesBean? = null
    var my: Boolean = false
    var pos: Int = 0
    var langues: String = ""

    /**
     * Returns this so it can be chained right after construction.
     */
    fun setPram(bean: LanguesBean, my: Boolean, pos: Int): LangueItemFrag {
        this.bean = bean
        this.my = my//我说
        this.pos = pos
        this.langues = langues

        return this
    }

    override fun initLayoutRes(): Int = R.layout.frag_langues_item

    override fun initConfig() {
        EventBus.getDefault().register(this)
        mTvLangues.text = bean!!.name
        mTvLangues2.text = "(" + bean!!.des + ")"
        // The first highlight comes from comparing langues with bean.name through
        // TextUtils.equals.
        val equals = TextUtils.equals(langues, bean!!.name)
        mTvLangues.setTextColor(resources.getColor(if (equals) R.color.main_color else R.color.text_color_gray))
        mTvLangues2.setTextColor(resources.getColor(if (equals) R.color.main_color else R.color.text_color_gray))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onItemEvent(event: ItemLanguesEvent) {
        //判定是否为自己的事件 并且是否为点击的控件
        if (event.isMy == my) {
            if (pos == event.pos) {
                mTvLangues.setTextColor(resources.getColor(R.color.main_color))
                mTvLangues2.setTextColor(resources.getColor(R.color.main_color))
            } else {
                mTvLangues.setTextColor(resources.getColor(R.color.text_color_gray))
                mTvLangues2.setTextColor(resources.getColor(R.color.text_color_gray))
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 外部控制 设置选中状态的文字颜色
     */
    fun setTitle(select:Boolean) {
        // Any exception, such as the views not existing yet, is caught and ignored, so the call
        // then has no effect.
        try{
            mTvLangues.setTextColor(resources.getColor(
                if (select) R.color.main_color else R.color.text_color_gray
            ))
            mTvLangues2.setTextColor(resources.getColor(
                if (select) R.color.main_color else R.color.text_color_gray
            ))
        }catch(e:Exception){

        }


    }
}
