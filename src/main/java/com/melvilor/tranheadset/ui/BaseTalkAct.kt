/*
 * Runs a two-sided spoken translation screen. It reads two languages and one or two Bluetooth
 * devices from the launch intent into a left and a right EquipBean, keeps each connected device
 * alive with a Handler loop, and shows recognition and translation items in a RecyclerView.
 * TransStreamRequest reports back through the CusTransListner callbacks: onTran2Str puts text into
 * the shared mData list by index and saves it with GreenDaoManager, and onStr2Stream sends
 * synthesized audio to the phone or to the earbuds through BleModel. Subclasses supply an optional
 * bottom layout and the onAudioNotify and onTranAceStream hooks. A phone call, a BLE_BREAK event
 * or the back button ends the screen, and onDestroy stops the heartbeat loop by clearing mHandler.
 */
package com.melvilor.tranheadset.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.clj.fastble.data.BleDevice
import com.melvilor.basemodel.adapter.OnItemClickListener
import com.melvilor.basemodel.bean.LogBean
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.basemodel.utils.FucUtil
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.adapter.TalkListAdapter
import com.melvilor.tranheadset.bean.BLE_TYPE
import com.melvilor.tranheadset.bean.BleEvent
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.bean.langues.LanguesBean
import com.melvilor.tranheadset.ble.BleModel
import com.melvilor.tranheadset.greendao.GreenDaoManager
import com.melvilor.tranheadset.greendao.TalkItemBean
import com.melvilor.tranheadset.proxy.FileProxy
import com.melvilor.tranheadset.proxy.PhoneAudioPorxy
import com.melvilor.tranheadset.trans.CusTransListner
import com.melvilor.tranheadset.trans.TransStreamRequest
import com.melvilor.tranheadset.webrtc.OpusJni
import com.melvilor.tranheadset.webrtc.OpusJni2
import com.melvilor.tranheadset.weigth.INTENT_BLE_LEFT
import com.melvilor.tranheadset.weigth.INTENT_BLE_RIGHT
import com.melvilor.tranheadset.weigth.INTENT_IS_QUES
import com.melvilor.tranheadset.weigth.INTENT_LAGUES_1
import com.melvilor.tranheadset.weigth.INTENT_LAGUES_2
import com.melvilor.tranheadset.weigth.INTENT_QUES_LEFT
import com.melvilor.tranheadset.weigth.MyPhoneCallListener
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.dialog.BleAiDialog
import com.melvilor.tranheadset.weigth.dialog.BleVideoDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.io.IOException

/**
 * Handler.Callback lets handleMessage receive the heartbeat messages. The companion functions
 * start this screen as TalkQuesAct or TalkConvsAct, and each subclass must supply
 * setInjectBottomLayoutRes and initLayoutBeforeInjectBottomLayout.
 */
abstract class BaseTalkAct : BaseAct(), CusTransListner, BleVideoDialog.SeekBarListener,
    BleAiDialog.SeekBarListener, Handler.Callback {

    var dialog: BleVideoDialog? = null
    var dialogAi: BleAiDialog? = null


    /**
     * 设置资源布局文件
     */
    override fun setLayoutRes(): Int {
        // This layout must contain mRecycler, mLLContent, mLLDialog, mIvType and mTvTips, because
        // this class looks each of them up by id.
        return R.layout.act_base_talk
    }

    /**
     * 设置底部注入的布局，返回0时不注入
     */
    abstract fun setInjectBottomLayoutRes(): Int

    /**
     * 初始化布局
     * 如果没有底部注入层，那么injectView为null
     */
    abstract fun initLayoutBeforeInjectBottomLayout(injectView: View?)


    var mPressDateL = 0L
    var mPressDateR = 0L
    /**
     * Set to the current mIndex whenever an error item or a wait item is appended to the list.
     */
    var mIndexUp = 0L


    // 蓝牙操作模型，负责向耳机发送数据
    var mBleModel: BleModel? = null

    // 处理左右耳的心跳消息
    var mHandler: Handler? = null

    /**
     * In question mode this is the phone side, with side PHONE and no device. In conversation mode
     * it is the left earbud.
     */
    var mEquipLeft: EquipBean? = null

    /**
     * In question mode this holds the only earbud, whether that earbud is the left or the right
     * one. In conversation mode it is the right earbud.
     */
    var mEquipRight: EquipBean? = null

    /**
     * Besides the list, this creates mBleModel and mHandler, so it must run before
     * initBeforeLayout schedules any heartbeat message.
     */
    private fun initRecyclerView() {
        mBleModel = BleModel()
        findViewById<RecyclerView>(R.id.mRecycler).setHasFixedSize(true)
        mHandler = Handler(this)

        mAdapter = TalkListAdapter(mData)
        val manager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecycler).layoutManager = manager
        findViewById<RecyclerView>(R.id.mRecycler).adapter = mAdapter
        mAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(i: Int) {
                // A tap replays the item's translation. The temporary bean's side is NONE, which
                // matches no branch in onStr2Stream, so that method plays the audio on the phone.
                // Any exception, such as a bad index, is swallowed and the tap does nothing.
                try {
                    val tempBean = EquipBean()
                    tempBean.tranSide = TranConstants.TALK_BLE_SIDE.NONE
                    tempBean.tranLangues = LanguesBean("", "", "")
                    tempBean.tranLangues!!.trans = mData[i].trans
                    transStreamRequest.trans4StreamGetToken(mData[i].translation, tempBean)
                } catch (e: Exception) {
                }
            }
        })
    }


    /**
     * Sequence number of the current utterance. addProgress advances it after each non-empty
     * result, and addProgressWait tags its wait item with it.
     */
    var mIndex = 0L
    /**
     * Receives LogBean events through onLogFile. Its saveOut runs in onDestroy only after a long
     * press on back in a debug build.
     */
    var mFileProxy: FileProxy? = null

    /*********************************************************************************
     ************************************* 生命周期 *******************************************
     ********************************************************************************/

    override fun initBeforeLayout() {


        // This registration is paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this)
        initRecyclerView()
        mFileProxy = FileProxy()
        mFileProxy!!.initFile()

        mEquipLeft = EquipBean()
        mEquipRight = EquipBean()
        telephony()
        // The casts need both language extras to be present. Missing extras make the cast throw.
        // The companion start functions always put both.
        mEquipLeft!!.tranLangues = intent.getSerializableExtra(INTENT_LAGUES_1) as LanguesBean
        mEquipRight!!.tranLangues = intent.getSerializableExtra(INTENT_LAGUES_2) as LanguesBean
        // Question mode schedules only the right heartbeat, because handleMessage dereferences the
        // device and the left (phone) bean has none.
        if (intent.getBooleanExtra(INTENT_IS_QUES, false)) {
            mEquipLeft!!.tranType = TranConstants.TALK_TYPE.QUES
            mEquipRight!!.tranType = TranConstants.TALK_TYPE.QUES
            setTitleMsg("问路模式")
            mEquipLeft!!.tranSide = TranConstants.TALK_BLE_SIDE.PHONE
            if (intent.getBooleanExtra(INTENT_QUES_LEFT, true)) {
                mEquipLeft!!.device = null
                mEquipRight!!.device = intent.getParcelableExtra<BleDevice>(INTENT_BLE_LEFT)
                mEquipRight!!.tranSide = TranConstants.TALK_BLE_SIDE.LEFT
            } else {
                mEquipLeft!!.device = null
                mEquipRight!!.device = intent.getParcelableExtra<BleDevice>(INTENT_BLE_RIGHT)
                mEquipRight!!.tranSide = TranConstants.TALK_BLE_SIDE.RIGHT
            }
            // The first beat comes after 1000 ms. After that, handleMessage reschedules it every
            // 2000 ms.
            mHandler!!.sendEmptyMessageDelayed(What_Heart_R, 1000)
        } else {
            mEquipLeft!!.tranType = TranConstants.TALK_TYPE.CONVS_HAND
            mEquipRight!!.tranType = TranConstants.TALK_TYPE.CONVS_HAND
            setTitleMsg("交谈模式")
            mEquipLeft!!.device = intent.getParcelableExtra<BleDevice>(INTENT_BLE_LEFT)
            mEquipRight!!.device = intent.getParcelableExtra<BleDevice>(INTENT_BLE_RIGHT)
            mEquipLeft!!.tranSide = TranConstants.TALK_BLE_SIDE.LEFT
            mEquipRight!!.tranSide = TranConstants.TALK_BLE_SIDE.RIGHT
            // Conversation mode starts the left beat at 1000 ms and the right beat at 2000 ms, so
            // the two 2000 ms loops stay one second apart.
            mHandler!!.sendEmptyMessageDelayed(What_Heart_L, 1000)
            mHandler!!.sendEmptyMessageDelayed(What_Heart_R, 2000)
        }

        // Both Opus JNI codecs are set up here, before any audio callback can run.
        OpusJni.initOpus()
        OpusJni2.initOpus()

        // Phone recording chunks are passed to onAudioNotify, which does nothing here and is meant
        // for subclasses.
        mAudioPorxy.setPhoneAudioEvent(object : PhoneAudioPorxy.onPhoneAudioEvent {
            override fun getAudioData(data: ByteArray) {
                onAudioNotify(data)
            }
        })

        // A short click clears both device queues and finishes. A long click also sets copy, so
        // onDestroy saves the log files in debug builds, and it returns false, so the long press
        // is not marked as consumed.
        showBack(View.OnClickListener {
            mEquipLeft!!.queue.clear()
            mEquipRight!!.queue.clear()
            finish()
        }, View.OnLongClickListener {
            ToastUtils.showShort("退出")
            copy = true
            mEquipLeft!!.queue.clear()
            mEquipRight!!.queue.clear()
            finish()
            false
        }, "停止")

        // Because a root is passed, inflate attaches the layout to mLLContent and returns that
        // root, so injectView is the container and not the inflated child. If inflation throws,
        // the subclass receives null instead.
        if (setInjectBottomLayoutRes() != 0) {
            try {
                initLayoutBeforeInjectBottomLayout(
                    layoutInflater.inflate(
                        setInjectBottomLayoutRes(),
                        findViewById<LinearLayout>(R.id.mLLContent)
                    )
                )
            } catch (e: Exception) {
                initLayoutBeforeInjectBottomLayout(null)
            }
        } else {
            initLayoutBeforeInjectBottomLayout(null)
        }
    }

    var copy = false
    /**
     * Fixed at first access and written as hisData on every saved item, so all items from one
     * screen session share this value.
     */
    val curDate by lazy { System.currentTimeMillis() }

    /**
     * isDestory is set first so that late translation callbacks return early. BleModel is shut
     * down while both beans still exist, and then they are cleared. With mHandler null,
     * handleMessage stops rescheduling heartbeats.
     */
    override fun onDestroy() {
        isDestory = true
        EventBus.getDefault().unregister(this)
        if (mBleModel != null && mEquipLeft != null && mEquipRight != null) {
            mBleModel!!.onDestory(mEquipLeft!!, mEquipRight!!)
        }
        mEquipRight = null
        mEquipLeft = null
        if (copy && BaseApplication.isDebugVersion && mFileProxy != null) {
            mFileProxy!!.saveOut()
        }
        mHandler = null
        if (callListener != null) {
            (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(callListener, PhoneStateListener.LISTEN_NONE)
        }
        super.onDestroy()
    }

    /**
     * 手机录音数据回调
     */
    open fun onAudioNotify(audioData: ByteArray) {
    }


    /**
     * ****************************************************************************
     * ***********************************逻辑实现**********************************
     * ****************************************************************************
     */
    @SuppressLint("MissingPermission")
    fun heartReq(bleDevice: BleDevice, time: String) {

    }

    /**
     * Each heartbeat message schedules itself again 2000 ms later and then sends a link-life
     * message for its side. Once mHandler or mBleModel is null, the loop ends. Returning false
     * also lets the Handler's own handling run.
     */
    override fun handleMessage(msg: Message?): Boolean {
        LOG.e(
            LOG.TAG_Heart,
            "收到通知信息" + msg + "/" + msg!!.`when`
        )
        if (mHandler == null || mBleModel == null) {
            return false
        }
        if (msg.what == What_Heart_L) {
            mHandler!!.sendEmptyMessageDelayed(What_Heart_L, 2000)
            heartReq(mEquipLeft!!.device!!, "2000")
            mBleModel!!.sendLinkLifeMsg(mEquipLeft!!)
        } else if (msg.what == What_Heart_R) {
            mHandler!!.sendEmptyMessageDelayed(What_Heart_R, 2000)
            heartReq(mEquipRight!!.device!!, "2000")
            mBleModel!!.sendLinkLifeMsg(mEquipRight!!)
        }

        return false
    }

    /**
     * The overlay is hidden only when the icon is already GONE.
     */
    fun dismissLister() {
        if (findViewById<ImageView>(R.id.mIvType).visibility == View.GONE) {
            findViewById<LinearLayout>(R.id.mLLDialog).visibility = View.GONE
        }
    }

    /**
     * 显示录音动画
     */
    fun showAudioRecordingDialog(equipBean: EquipBean) {
        // Shows the overlay with an animated listening GIF in gray. The text names the phone
        // generically or names the left or right ear, depending on the bean's side.
        findViewById<LinearLayout>(R.id.mLLDialog).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mIvType).visibility = View.VISIBLE
        Glide.with(this).asGif().load(R.drawable.icon_listening)
            .into(findViewById<ImageView>(R.id.mIvType))

        findViewById<TextView>(R.id.mTvTips).setTextColor(resources.getColor(R.color.text_color_gray))
        if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.PHONE) {
            findViewById<TextView>(R.id.mTvTips).text = "正在识别"
        } else {
            findViewById<TextView>(R.id.mTvTips).text =
                (if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) "左耳" else "右耳") + "正在识别"
        }
    }

    /**
     * 显示松开手指可取消发送的提示
     */
    fun showAudioCancelDialog() {
        // Same overlay with a static icon and red text, for a press that will be cancelled.
        findViewById<LinearLayout>(R.id.mLLDialog).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mIvType).visibility = View.VISIBLE
        Glide.with(this).load(R.drawable.icon_listening_back)
            .into(findViewById<ImageView>(R.id.mIvType))

        findViewById<TextView>(R.id.mTvTips).setTextColor(resources.getColor(R.color.text_color_red))
        findViewById<TextView>(R.id.mTvTips).text = "松开手指，取消发送"
    }

    /**
     * 隐藏对话框
     */
    fun dissmissAudioDialog() {
        findViewById<LinearLayout>(R.id.mLLDialog).visibility = View.GONE
    }


    /**
     * ****************************************************************************
     * ******************************事件总线回调**********************************
     * ****************************************************************************
     */

    @Subscribe
    fun onEvent(event: BleEvent) {
        // Only BLE_BREAK is handled. It clears both queues and closes the screen, and all other
        // event types are ignored.
        when (event.getBleTypes()) {
            BLE_TYPE.BLE_BREAK -> {
                LOG.e(LOG.TAG_Heart, "设备断开界面结束")
                ToastUtils.showShort("设备断开")
                mEquipLeft!!.queue.clear()
                mEquipRight!!.queue.clear()
                finish()
            }
        }
    }


    /********************************************************************************
     ********************************* 列表数据处理 ************************************
     ********************************************************************************/
    var mData = ArrayList<TalkItemBean>()

    /**
     * Created in initRecyclerView and used by upRecyclerUi to refresh the list.
     */
    var mAdapter: TalkListAdapter? = null

    /**
     * 标记首条保存的记录
     */
    var isFirstAdd = true


    /********************************************************************************
     ******************************** 任务操作相关 **************************************
     ********************************************************************************/
    var transStreamRequest = TransStreamRequest(this, this)






    /**
     * Plays PCM chunks through the phone audio proxy. Playback errors are logged and never thrown
     * to the caller.
     */
    fun playAudioEquip(datas: ArrayList<ByteArray>) {
        try {
            mAudioPorxy.startPlay(datas)
        } catch (e: Exception) {
            LOG.e(LOG.TAG_Error, "手机播放出错：" + e.message)
        }

    }

    /**
     * Removes only the first item with empty content, which is the wait item, and resets both wait
     * flags. If no such item exists, nothing changes, including the flags.
     */
    fun clearWait() {
        var size = mData.size
        for (i in 0 until size) {
            if (TextUtils.isEmpty(mData[i].content)) {
                isWaitR = false
                isWaitL = false
                mData.removeAt(i)
                upRecyclerUi()
                return
            }
        }
    }

    var isWaitL = false
    var isWaitR = false

    /**
     * The id comes from TalkListAdapter.getWrongMsgId, and the index keeps its default value, so
     * this item is never matched by replaceData.
     */
    fun addWrongMsg(content: String) {
        val bean = TalkItemBean()
        bean.date = System.currentTimeMillis()
        bean.id = TalkListAdapter.getWrongMsgId()
        bean.content = content
        mData.add(bean)
        mIndexUp = mIndex
        upRecyclerUi()
    }

    /**
     * Adds an empty wait item at the current mIndex and records which side waits: myself true sets
     * isWaitR. If an item with that index already exists, only its mySelf flag is updated, so no
     * duplicate appears. For example, with mIndex 3 and an item at index 3, that item just changes
     * side.
     */
    fun addProgressWait(myself: Boolean) {
        val bean = TalkItemBean()
        bean.date = System.currentTimeMillis()
        bean.mySelf = myself
        bean.index = mIndex.toInt()
        if (myself) {
            isWaitR = true
            isWaitL = false
        } else {
            isWaitL = true
            isWaitR = false
        }
        var size = mData.size
        for (i in 0 until size) {
            if (mData[i].index == mIndex.toInt()) {
                mData[i].mySelf = myself
                upRecyclerUi()
                return
            }
        }
        mData.add(bean)
        mIndexUp = mIndex
        upRecyclerUi()
    }

    var timeL = System.currentTimeMillis()
    var timeR = System.currentTimeMillis()


    /**
     * Posts to the UI thread, so callback threads can call it. It redraws the whole list and
     * scrolls down by 1000 pixels to reveal the newest item.
     */
    fun upRecyclerUi() {
        try {
            runOnUiThread {
                mAdapter!!.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.mRecycler).smoothScrollBy(
                    0,
                    1000, AccelerateInterpolator()
                )
            }
        } catch (e: Exception) {
            LOG.e(LOG.TAG_Error, "刷新列表出错：" + e.message)
        }
    }

    /**
     * Empty content is ignored and does not advance mIndex. Otherwise the new bean replaces the
     * item with index l, such as the wait item, or is appended. For example, l = 4 replaces wait
     * item 4, and mIndex then goes from 4 to 5.
     */
    fun addProgress(l: Long, content: String, time: Float, myself: Boolean) {
        if (TextUtils.isEmpty(content)) {
            return
        }
        val bean = TalkItemBean()
        bean.date = System.currentTimeMillis()
        bean.id = -1
        bean.index = l.toInt()
        bean.mySelf = myself
        bean.content = content
        bean.recogTime = time
        replaceData(bean)
        mIndex++
        upRecyclerUi()
    }

    /**
     * Searches from the end, so the newest item with the same index is replaced. With no match,
     * the bean is appended. Both paths refresh the list.
     */
    fun replaceData(tranBean: TalkItemBean) {
        for (i in mData.size - 1 downTo 0) {
            if (mData[i].index == tranBean.index) {
                mData[i] = tranBean
                upRecyclerUi()
                return
            }
        }
        mData.add(tranBean)
        upRecyclerUi()
    }

    var mIntervalTimePress = 1000

    /**
     * 页面是否已销毁
     */
    var isDestory = false
    /**
     * The same object is saved and kept in mData, so its isFrist flag shows in both. Only the
     * first item saved on this screen gets true.
     */
    override fun onTran2Str(tranBean: TalkItemBean) {
        if (isDestory) {
            return
        }
        tranBean.hisData = curDate
        replaceData(tranBean)

        if (isFirstAdd) {
            isFirstAdd = false
            tranBean.isFrist = true
        } else {
            tranBean.isFrist = false
        }
        GreenDaoManager.saveTalkItem(this, tranBean)
    }

    /**
     * The error message is shown as a separate list item.
     */
    override fun onTransWrong(msg: String) {
        addWrongMsg(msg)
    }

    var mDelayTimeWait = 3000L
    var mDelayTimeWaitJudge = 2900L


    /**
     * 主要用以蓝牙播放，提供了各端设备向另一端的发送（若另一端为手机，也包括本身）
     */
    override fun onStr2Stream(datas: ArrayList<ByteArray>, encodeDatas: ArrayList<ByteArray>, equipBean: EquipBean) {
        // Routes the translated audio. On the PHONE side the subclass hook runs and the encoded
        // audio goes to the right bean, which is the only earbud in question mode. An earbud side
        // in question mode plays the PCM on the phone. In conversation mode the hook runs and the
        // encoded audio goes to both earbuds, opposite ear first. Any other side plays on the
        // phone.
        if (isDestory) {
            return
        }
        when (equipBean.tranSide) {
            TranConstants.TALK_BLE_SIDE.PHONE -> {
                onTranAceStream(datas, equipBean)
                // 手机端翻译出的声音，下发到右耳
                mBleModel!!.sendAudio2Ble(mEquipRight!!, encodeDatas)
                return
            }
            TranConstants.TALK_BLE_SIDE.LEFT -> {
                if (equipBean.tranType == TranConstants.TALK_TYPE.QUES) {
                    playAudioEquip(datas)
                    return
                }
                // 左发给右，翻译完了在左右耳都下溯
                onTranAceStream(datas, equipBean)

                mBleModel!!.sendAudio2Ble(mEquipRight!!, encodeDatas)
                mBleModel!!.sendAudio2Ble(mEquipLeft!!, encodeDatas)
                return
            }
            TranConstants.TALK_BLE_SIDE.RIGHT -> {
                if (equipBean.tranType == TranConstants.TALK_TYPE.QUES) {
                    playAudioEquip(datas)
                    return
                }
                // 右耳主动翻译出去的，翻译完了在左右耳都下溯
                onTranAceStream(datas, equipBean)
                mBleModel!!.sendAudio2Ble(mEquipLeft!!, encodeDatas)
                mBleModel!!.sendAudio2Ble(mEquipRight!!, encodeDatas)
                return
            }
        }
        playAudioEquip(datas)
    }

    /**
     * Subclass hook for decoded audio, called before the encoded copy is sent to the earbuds.
     */
    open fun onTranAceStream(datas: ArrayList<ByteArray>, equipBean: EquipBean) {
    }

    /*********************************************************************************
     ********************************** 蓝牙处理 *************************************
     ********************************************************************************/

    var What_Heart_L = 1
    /**
     * These message codes must stay distinct, because handleMessage tells the left and right
     * heartbeats apart by them.
     */
    var What_Heart_R = 2

    /**
     * 手机音频代理
     */
    val mAudioPorxy by lazy { PhoneAudioPorxy() }

    /**
     * Each asset is read only on first access, not when the activity is created.
     */
    val audioDatas by lazy { FucUtil.readAudioFile(this, "mute2.pcm") }
    val split by lazy { FucUtil.readAudioFile(this, "sp.pcm") }
    val split2 by lazy { FucUtil.readAudioFile(this, "sp2.pcm") }
    val split3 by lazy { FucUtil.readAudioFile(this, "sp3.pcm") }
    val tag_start by lazy { FucUtil.readAudioFile(this, "sk_start.pcm") }
    val tag_end by lazy { FucUtil.readAudioFile(this, "sk_stop.pcm") }

    /**
     * 临时存放的内存数据
     *
     */
    var mTempLeftHand = ArrayList<ByteArray>()
    /**
     * Buffer for recent right-side audio frames, filled by addTempRight.
     */
    var mTempRightHand = ArrayList<ByteArray>()

    /**
     * The newest frame goes to index 0. At 25 or fewer items a frame is just added. Above that,
     * the oldest is dropped first, so the list stays at 26 items. For example, size 26 drops one
     * to 25 and then adds one back to 26.
     */
    fun addTempLeft(byteArray: ByteArray) {
        if (mTempLeftHand.size <= 25) {
            mTempLeftHand.add(0, byteArray)
        } else {
            mTempLeftHand.removeAt(mTempLeftHand.lastIndex)
            mTempLeftHand.add(0, byteArray)
        }
    }

    /**
     * Works the same way as addTempLeft, on the right-side buffer.
     */
    fun addTempRight(byteArray: ByteArray) {
        if (mTempRightHand.size <= 25) {
            mTempRightHand.add(0, byteArray)
        } else {
            mTempRightHand.removeAt(mTempRightHand.lastIndex)
            mTempRightHand.add(0, byteArray)
        }
    }

    /**
     * Writes every LogBean posted on the EventBus to the log file while mFileProxy exists.
     */
    @Throws(IOException::class)
    @Subscribe
    fun onLogFile(bean: LogBean) {
        if (mFileProxy != null) {
            mFileProxy!!.writeL(bean)
        }
    }


    /**
     * Kept so that onDestroy can unregister it with LISTEN_NONE.
     */
    private var callListener: MyPhoneCallListener? = null

    /**
     * When a call starts, the screen closes. Exceptions during registration are swallowed, and the
     * screen then runs without call handling.
     */
    private fun telephony() {
        val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            val listener = MyPhoneCallListener()
            callListener = listener
            listener.setCallListener(object : MyPhoneCallListener.CallListener {
                override fun onCallStart() {
                    finish()
                }
            })
            val events = PhoneStateListener.LISTEN_CALL_STATE
            manager.listen(listener, events)
        } catch (e: Exception) {

        }

    }

    /**
     * No-op hook for subclasses.
     */
    open fun onItemLongClick(datas: ByteArray) {

    }

    /**
     * startQuesTalk stores the device under the left or right key that matches isLeft.
     * initBeforeLayout reads it back through INTENT_QUES_LEFT, so that flag and the key must
     * agree.
     */
    companion object {

        /**
         * 启动问路模式页面
         */
        fun startQuesTalk(context: Context, langues1: LanguesBean, langues2: LanguesBean, device: BleDevice, isLeft: Boolean) {
            var intent = Intent(context, TalkQuesAct::class.java)
            intent.putExtra(INTENT_IS_QUES, true)
            intent.putExtra(INTENT_LAGUES_1, langues1)
            intent.putExtra(INTENT_LAGUES_2, langues2)
            intent.putExtra(INTENT_QUES_LEFT, isLeft)
            intent.putExtra(
                (if (isLeft) INTENT_BLE_LEFT else INTENT_BLE_RIGHT),
                device
            )
            context.startActivity(intent)
        }

        fun startTalk(context: Context, langues1: LanguesBean, langues2: LanguesBean, deviceLeft: BleDevice, deviceRight: BleDevice) {
            var intent = Intent(context, TalkConvsAct::class.java)
            intent.putExtra(INTENT_IS_QUES, false)
            intent.putExtra(INTENT_LAGUES_1, langues1)
            intent.putExtra(INTENT_LAGUES_2, langues2)
            intent.putExtra(INTENT_BLE_LEFT, deviceLeft)
            intent.putExtra(INTENT_BLE_RIGHT, deviceRight)
            context.startActivity(intent)
        }
    }


}
