/*
 * Binds a conversation to a chat-style list. The user's own messages appear as bubbles on the
 * right and others on the left, each with an optional timestamp header. An item whose id equals
 * the reserved error id gets an error row instead of a bubble. The adapter keeps its own list,
 * uses one layout for every row, and rebuilds visibility and layout params on each bind. A stored
 * boolean under the key "test" adds timings to the text.
 */
package com.melvilor.tranheadset.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.melvilor.basemodel.adapter.BaseViewHolder
import com.melvilor.basemodel.adapter.CommRecyclerAdapter
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.greendao.TalkItemBean
import java.text.DecimalFormat

class TalkListAdapter(data: ArrayList<TalkItemBean>) : CommRecyclerAdapter() {


    /**
     * Formats timings with one decimal place; for example, a recogTime of 1234 shows as 1234.0
     * followed by an apostrophe.
     */
    var decimalFormat = DecimalFormat("0.0")

    var data: ArrayList<TalkItemBean>


    init {
        this.data = data
    }


    companion object {
        /**
         * onBindView compares each item's id against this value to choose the error row, and
         * getWrongMsgId exposes it to callers.
         */
        private var wrongMsgId: Long = -99
        fun getWrongMsgId(): Long {
            return wrongMsgId
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }

    override fun getLayoutID(position: Int): Int {
        return R.layout.item_talk
    }

    @SuppressLint("SetTextI18n")
    override fun onBindView(helper: BaseViewHolder, position: Int) {
        val test = SPUtils.getInstance().getBoolean("test")
        val item = data[position]

        // Visibility is reset on every bind because a recycled view may still hold state from an
        // earlier item.
        helper.itemView.visibility = View.VISIBLE
        val mIvTrumpet = helper.getView<ImageView>(R.id.mIvTrumpet)
        val mIvIcon = helper.getView<ImageView>(R.id.mIvIcon)
        val mTvContent = helper.getView<TextView>(R.id.mTvContent)
        val mTvDate = helper.getView<TextView>(R.id.mTvDate)
        val mTvWrong = helper.getView<TextView>(R.id.mTvWrong)
        val mRlContent = helper.getView<RelativeLayout>(R.id.mRlContent)
        val mLLWrong = helper.getView<LinearLayout>(R.id.mLLWrong)
        // Fresh params are built on each bind because addRule adds to a params object; reusing one
        // would keep the other side's rules.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        val params1 = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        val params2 = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // The date header shows on position 0 and on every third position, whatever the timing.
        // Otherwise it shows only when the gap to the previous message is over one minute: 90000
        // ms shows it, and 30000 ms hides it. Position 0 takes the first branch, so index -1 is
        // never read.
        if (helper.adapterPosition == 0 || helper.adapterPosition % 3 == 0) {
            mTvDate.visibility = View.VISIBLE
            mTvDate.text = TimeUtils.millis2String(item.date)
        } else{

            val time = data[helper.adapterPosition].date
            val lastTime = data[helper.adapterPosition - 1].date

            if (time - lastTime > 60 * 1000)
            {
                mTvDate.visibility = View.VISIBLE
                mTvDate.text = TimeUtils.millis2String(item.date)
            } else mTvDate.visibility = View.GONE

        }

        if (item.id != wrongMsgId) {


            //正常聊天显示

            mLLWrong.visibility = View.GONE
            mRlContent.visibility = View.VISIBLE

            //听的按钮
            if (TextUtils.isEmpty(item.content)) {
                // Empty content shows a placeholder and hides the play button.
                mTvContent.text = "······"
                mIvTrumpet.visibility = View.GONE
            } else if (TextUtils.isEmpty(item.translation)) {
                mIvTrumpet.visibility = View.VISIBLE
                // Without a translation, the recognition time is added only in test mode and only
                // above 1000; for example, 1500 gives the content plus " 1500.0'".
                if (item.recogTime > 1000 && test)
                    mTvContent.text =
                        item.content + " " + decimalFormat.format(item.recogTime) + "'"
                else mTvContent.text = item.content

            } else {
                mIvTrumpet.visibility = View.VISIBLE
                if (test) {
                    mTvContent.text = item.content + " " + decimalFormat.format(
                        item.recogTime
                    ) + "'" +
                        "\n" + item.translation + " " + decimalFormat.format(item.transTime) + "'"
                } else mTvContent.text = item.content + "\n" + item.translation
            }
            //头像，位置的变化
            if (item.mySelf) {
                // For the user's own messages, the play icon sits left of the bubble, the avatar
                // is pinned to the parent's right, the bubble sits left of the avatar, and the
                // text is white.
                mIvTrumpet.setImageResource(R.drawable.icon_item_talk_play_mine)
                mIvIcon.setImageResource(R.drawable.icon_item_talk_mine)
                mTvContent.setTextColor(mTvContent.resources.getColor(R.color.white))
                mTvContent.setBackgroundResource(R.drawable.icon_conversation_mine)


                params.addRule(RelativeLayout.LEFT_OF, R.id.mTvContent)
                params.addRule(RelativeLayout.CENTER_VERTICAL)
                params.setMargins(SizeUtils.dp2px(8f), 0, 0, 0)
                mIvTrumpet.layoutParams = params
                params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params1.setMargins(0, 0, SizeUtils.dp2px(8f), 0)
                mIvIcon.layoutParams = params1
                params2.addRule(RelativeLayout.LEFT_OF, R.id.mIvIcon)
                mTvContent.layoutParams = params2

            } else {
                // Mirrors the layout for the other side: the avatar is pinned left, the bubble
                // sits right of it, the play icon sits right of the bubble, and the text is black.
                mIvTrumpet.setImageResource(R.drawable.icon_item_talk_play_opposite)
                mIvIcon.setImageResource(R.drawable.icon_item_talk_opposite_ble)
                mTvContent.setTextColor(mTvContent.resources.getColor(R.color.text_color_black))
                mTvContent.setBackgroundResource(R.drawable.icon_conversation_opposite)
                params.addRule(RelativeLayout.RIGHT_OF, R.id.mTvContent)
                params.addRule(RelativeLayout.CENTER_VERTICAL)
                params.setMargins(0, 0, SizeUtils.dp2px(8f), 0)
                mIvTrumpet.layoutParams = params
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                params1.setMargins(SizeUtils.dp2px(8f), 0, 0, 0)
                mIvIcon.layoutParams = params1
                params2.addRule(RelativeLayout.RIGHT_OF, R.id.mIvIcon)
                mTvContent.layoutParams = params2

            }


        } else {
            //显示报错


            if (TextUtils.isEmpty(item.content)) mTvWrong.text = "something wrong"
            else mTvWrong.text = item.content
            // The error row hides the bubble area; its text falls back to a fixed message when
            // content is empty.
            mLLWrong.visibility = View.VISIBLE
            mRlContent.visibility = View.GONE
        }
    }


}
