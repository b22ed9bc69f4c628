/*
 * Shows saved chat history in a RecyclerView, newest first. upData is the single refresh path. It
 * refills the shared list in place, notifies the adapter and hides the list when it is empty. It
 * runs on every resume, after the clear-all subtitle action and on a ClearCache event. Tapping an
 * item child opens HistoryListAct with that item's id.
 */
package com.melvilor.tranheadset.ui.frag

import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.melvilor.basemodel.ui.BaseFrag
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.adapter.MainListAdapter
import com.melvilor.tranheadset.bean.ClearCache
import com.melvilor.tranheadset.greendao.GreenDaoManager
import com.melvilor.tranheadset.greendao.TalkItemBean
import com.melvilor.tranheadset.ui.HistoryListAct

import java.util.ArrayList
import java.util.Collections

import kotlinx.android.synthetic.main.frag_main_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 聊天列表界面
 */
class MainListFrag : BaseFrag() {

    var mAdapter: MainListAdapter? = null
    /**
     * The adapter keeps this same list instance, so it must be cleared and refilled, never
     * reassigned.
     */
    var mData: ArrayList<TalkItemBean> = ArrayList()

    override fun initLayoutRes(): Int = R.layout.frag_main_list

    override fun initConfig() {
        setTitleMsg("列表")
        EventBus.getDefault().register(this)
        mRecycler.visibility = View.VISIBLE
        setSubTitleMsg("清除所有") {
            //清除所有
            GreenDaoManager.clearAll(mActivity)
            upData()
        }
        initRecyclerView()

    }

    override fun onResume() {
        super.onResume()
        upData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onClear(event: ClearCache) {
        upData()
    }


    fun upData() {
        mData.clear()
        val allTalkTag = GreenDaoManager.getAllTalkTag(mActivity)//历史列表数据
        // Reversing puts the last stored entry on top, e.g. stored [a, b, c] is shown as c, b, a.
        Collections.reverse(allTalkTag)//反转列表
        mData.addAll(allTalkTag)
        // mAdapter is created in initRecyclerView during initConfig, so that must run before any
        // upData call.
        mAdapter!!.notifyDataSetChanged()
        isEmptyData()
    }

    fun isEmptyData() {
        mRecycler.visibility = if (mData.size == 0) View.GONE else View.VISIBLE
    }

    private fun initRecyclerView() {
        mRecycler.setHasFixedSize(true)
        mAdapter = MainListAdapter(mData)
        mRecycler.layoutManager = LinearLayoutManager(mActivity)
        mRecycler.adapter = mAdapter
        // Index i reads from mData, whose positions match the adapter's because both use the same
        // list.
        mAdapter!!.setOnItemChildClickListener { _, _, i ->
            HistoryListAct.startHistory(mActivity, mData[i].id)
        }
    }
}
