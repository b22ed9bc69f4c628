/*
 * Shows the talk items saved under one date, loaded from GreenDao before the layout is set up, in
 * a RecyclerView titled with the first item's time. Tapping an item sends its translation text to
 * TransStreamRequest, whose onStr2Stream callback plays the returned audio through the shared
 * PhoneAudioPorxy. A long press, when enabled, replays the item's recorded original audio on an io
 * thread instead. Errors from the request arrive in onTransWrong and appear as a toast.
 */
package com.melvilor.tranheadset.ui

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.basemodel.adapter.OnItemClickListener
import com.melvilor.basemodel.adapter.OnItemLongClickListener
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.adapter.TalkListAdapter
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.langues.LanguesBean
import com.melvilor.tranheadset.greendao.GreenDaoManager
import com.melvilor.tranheadset.greendao.TalkItemBean
import com.melvilor.tranheadset.proxy.PhoneAudioPorxy
import com.melvilor.tranheadset.trans.CusTransListner
import com.melvilor.tranheadset.trans.TransStreamRequest
import com.melvilor.tranheadset.weigth.INTENT_HIS
import com.melvilor.tranheadset.weigth.TranConstants
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.act_base_talk.*

class HistoryListAct : BaseAct(), CusTransListner {
    var mAdapter: TalkListAdapter? = null

    var mData = arrayListOf<TalkItemBean>()
    // Gets this activity as both its context and its listener, so results come back through
    // onStr2Stream and onTransWrong.
    var transStreamRequest = TransStreamRequest(this, this)
    // Created on first playback and then shared by tap playback and long-press replay.
    val mAudioPorxy by lazy { PhoneAudioPorxy() }
    override fun onTransWrong(msg: String) {
        // Wrapped in runOnUiThread so the toast is shown on the UI thread whichever thread reports
        // the error.
        runOnUiThread { ToastUtils.showShort(msg) }
    }

    override fun initBeforeLayout() {
        val date = intent.getLongExtra(INTENT_HIS, 0L)
        // A missing extra reads as 0, so the screen closes before any query runs.
        if (date <= 0) {
            finish()
            return
        }
        // An empty result makes itemAllData[0] throw, which lands in the catch and finishes the
        // activity.
        try {
            val itemAllData = GreenDaoManager.getItemAllData(this, date)
            mData.addAll(itemAllData)
            showBack(View.OnClickListener { finish() })
            val date = itemAllData[0].date
            val dateStr=TimeUtils.millis2String(date)
            setTitleMsg(dateStr)
        }catch (e:Exception){
            finish()
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        mRecycler.setHasFixedSize(true)
        mAdapter = TalkListAdapter(mData)
        val manager = LinearLayoutManager(this)
        mRecycler.layoutManager=manager
        mRecycler.adapter = mAdapter
        mAdapter!!.apply {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    try {
                        val bean = EquipBean()
                        // Only the trans field is taken from the item, and the language strings
                        // are left empty; any exception from indexing or the request is swallowed.
                        bean.tranSide= TranConstants.TALK_BLE_SIDE.NONE
                        bean.tranLangues= LanguesBean("","","")
                        bean.tranLangues!!.trans=mData[position].trans
                        transStreamRequest.trans4StreamGetToken(mData[position].translation, bean)
                    }catch (e:Exception){}
                }
            })
            // The long-press listener is attached only if canLongListner is true when the list is
            // built.
            if (BaseApplication.canLongListner()) setOnItemLongClickListener(object : OnItemLongClickListener{
                override fun onItemClick(position: Int) {
                    // Items without recorded original audio are skipped.
                    if (mData[position].original!=null&& mData[position].original.size > 0){
                        val temp =mData[position].original
                        // The emitter never emits; subscribing just runs startPlay on an io
                        // thread.
                        Observable.create<Any> { mAudioPorxy.startPlay(temp) }.subscribeOn(
                            Schedulers.io()).subscribe()
                    }
                }
            })
        }
    }
    // Text results are ignored, and only the audio from onStr2Stream is used.
    override fun onTran2Str(tranBean: TalkItemBean) {}

    override fun onStr2Stream(
        datas: ArrayList<ByteArray>,
        encodeDatas: ArrayList<ByteArray>,
        equipBean: EquipBean
    ) {
        playAudioEquip(datas)
    }
    fun playAudioEquip(datas: ArrayList<ByteArray>){
        mAudioPorxy.startPlay(datas)
    }

    override fun setLayoutRes()= R.layout.act_base_talk


    companion object{
        /**
         * The date must be positive, or the activity finishes at once.
         */
        fun startHistory(context:Context,date:Long){
            val intent=Intent(context,HistoryListAct::class.java)
            intent.putExtra(INTENT_HIS,date)
            context.startActivity(intent)
        }
    }
}
