/*
 * Lets the user pick two languages on two swipeable pagers and choose a mode: both earbuds, or one
 * earbud (left or right) plus the phone. Tapping the bottom button leads to checkPermissions,
 * onPermissionGranted, startScan and checkAndConnect, which connects to the addresses saved under
 * "auto_1" and "auto_2". Each successful connection gets a verification write from linkBle and
 * then a 3-second heartbeat from sendLinkLifeMsg. Once the devices the mode needs are held in
 * mDeviceLeft and mDeviceRight, checkReq opens BaseTalkAct. The manual path in toSearch skips all
 * of this and opens SearchNearEquipAct, first disconnecting any device it holds.
 */
package com.melvilor.tranheadset.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.dialog.AutoSetDialog
import com.melvilor.basemodel.dialog.CommDialog
import com.melvilor.basemodel.dialog.WaitDialog
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.basemodel.utils.LOG
import com.melvilor.basemodel.utils.RxTimerUtil
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.BLE_TYPE
import com.melvilor.tranheadset.bean.BleBreakEvent
import com.melvilor.tranheadset.bean.BleEvent
import com.melvilor.tranheadset.bean.langues.LanguesBean
import com.melvilor.tranheadset.bean.langues.LanguesFactory
import com.melvilor.tranheadset.ble.BLEConstants
import com.melvilor.tranheadset.ui.frag.LangueItemFrag
import com.melvilor.tranheadset.weigth.TalkGesture

import io.reactivex.disposables.Disposable

import java.util.UUID

import kotlinx.android.synthetic.main.act_conversation.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The device fields, heartbeat disposables and attempt counters below are shared by the connect
 * callbacks, the write callbacks and checkReq, and each is keyed by side: left uses mac1, right
 * uses mac2.
 */
class NewConversationAct : BaseAct() {

    /**
     * These count connect attempts per side since the last success, and onConnectSuccess resets
     * them to 0. Every third start shows a hint to press the earbud button: attempts 1 and 2 are
     * silent, attempt 3 shows it, and attempt 6 shows it again.
     */
    var countL = 0
    var countR = 0

    /**
     * This dialog is built once in showAutoDialog and then reused. It is dismissed in
     * onActivityResult after a left/right pair has been saved.
     */
    var dialog: AutoSetDialog? = null

    override fun setLayoutRes() = R.layout.act_conversation

    var TAG = "新建对话"

    /**
     * This list is filled from LanguesFactory.all in initBeforeLayout. Index i is page i of both
     * pagers and fragment i of mFragments and mFragments2, so mData.get(currentItem) gives the
     * language shown on a pager.
     */
    var mData = arrayListOf<LanguesBean>()

    /**
     * An empty string means "not configured". Both values are reread from SPUtils in onResume and
     * checkAndConnect, because onActivityResult can change the stored values.
     */
    var mac1 = ""
    var mac2 = ""

    /**
     * Each field is set in onConnectSuccess and cleared to null in onDisConnected. checkReq
     * refuses to continue while the side the chosen mode needs is still null.
     */
    var mDeviceLeft: BleDevice? = null
    var mDeviceRight: BleDevice? = null

    /**
     * The order of steps matters. The fragments must exist before initViewPager, which reads
     * mFragments.get(0) and mFragments2.get(1), so at least two languages are required. initBle
     * must run before the BleManager checks. If BLE is unsupported or switched off, the early
     * return also skips the first-use hint dialog.
     */
    override fun initBeforeLayout() {
        EventBus.getDefault().register(this)
        setTitleMsg("新建对话")
        mac1 = SPUtils.getInstance().getString("auto_1")
        mac2 = SPUtils.getInstance().getString("auto_2")
        setBleIcon(mac1, mac2)
        showBack(View.OnClickListener { finish() }, "取消", false)
        // Mode 1 uses both earbuds, so the selector for a single side is hidden.
        mBoxTalk1.setOnClickListener {
            mBoxTalk1.isChecked = true
            mBoxTalk2.isChecked = false
            mBoxLeft.visibility = View.GONE
            mBoxRight.visibility = View.GONE
            mTvSide1.text= "左耳机"
            mTvSide2.text= "右耳机"
        }
        // Mode 2 uses one earbud plus the phone, and the left/right selector is shown so the user
        // can pick the earbud.
        mBoxTalk2.setOnClickListener {
            mBoxTalk1.isChecked = false
            mBoxTalk2.isChecked = true
            mBoxLeft.visibility = View.VISIBLE
            mBoxRight.visibility = View.VISIBLE
            mTvSide1.text= "耳机"
            mTvSide2.text= "手机"
        }
        // Two identical language names are rejected. If either address is missing, the setup
        // dialog opens. Otherwise checkPermissions starts the chain of permissions, then scan,
        // then connect.
        mTvBottom.setOnClickListener {
            val langues1 = mData.get(mViewPager1.currentItem)
            val langues2 = mData.get(mViewPager2.currentItem)
            if (TextUtils.equals(langues1.name, langues2.name)) {
                ToastUtils.showLong("翻译不支持同种语言")
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(mac1) || TextUtils.isEmpty(mac2)) {
                showAutoDialog()
                return@setOnClickListener
            } else {
                checkPermissions()
            }
        }
        mTvHand.setOnClickListener {
            toSearch()
        }

        // The two side boxes act as a radio pair: checking one clears the other.
        mBoxLeft.setOnClickListener {
            mBoxLeft.isChecked = true
            mBoxRight.isChecked = false
        }
        mBoxRight.setOnClickListener {
            mBoxLeft.isChecked = false
            mBoxRight.isChecked = true
        }

        mData.addAll(LanguesFactory.all)

        // Each pager gets its own fragment instances, because a fragment can be attached to only
        // one pager. Both instances for index i are built from the same LanguesBean.
        for (i in 0 until mData.size step 1) {
            mFragments.add(LangueItemFrag().setPram(mData.get(i), true, i))
            mFragments2.add(LangueItemFrag().setPram(mData.get(i), false, i))
        }

        initViewPager()

        initBle()

        if (!BleManager.getInstance().isSupportBle) {
            ToastUtils.showShort("不支持蓝牙")
            return
        }
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙")
            return
        }

        // "conver" defaults to true, so the usage hint appears on every launch until its button
        // stores false.
        if (SPUtils.getInstance().getBoolean("conver", true)) {
            CommDialog.newInstance(this).setContent(
                    "1.请把耳机从盒子取出\n2.点击按钮避免休眠\n3.配置好后点击下方开始对话"
            )!!.setSureText("知道了")!!.oneClick()!!.setClickListen(object : CommDialog.setOnSelDialog {
                override fun sureClicks() {
                    SPUtils.getInstance().put("conver", false)
                }
            })!!.showDialog()
        }
    }

    /**
     * 查看是否配置自连  有则连接
     */
    fun checkAndConnect() {
        // In mode 1 only the left earbud is connected here; the right one is chained from
        // onConnectSuccess. In mode 2 only the selected side is connected. Nothing happens if
        // either address is empty, even in mode 2.
        mac1 = SPUtils.getInstance().getString("auto_1")
        mac2 = SPUtils.getInstance().getString("auto_2")
        if (TextUtils.isEmpty(mac1) || TextUtils.isEmpty(mac2)) {
            return
        } else {
            if (mBoxTalk1.isChecked) {
                connect(mac1, true)
            } else {
                if (mBoxLeft.isChecked) {
                    connect(mac1, true)
                } else {
                    connect(mac2, false)
                }
            }
        }
    }

    /**
     * 根据自连设置页面
     */
    fun setBleIcon(mac1: String, mac2: String) {
        // Both sides show as configured only when both addresses are non-empty. If a single
        // address is set, both sides still show as unconfigured.
        if (!TextUtils.isEmpty(mac1) && !TextUtils.isEmpty(mac2)) {
            mTvLeft.text = "左耳:已配置"
            mIvLeft.setImageResource(R.drawable.icon_phone_left)
            mTvRight.text = "右耳:已配置"
            mIvRight.setImageResource(R.drawable.icon_phone_right)
        } else {
            mTvLeft.text = "左耳:未配置"
            mIvLeft.setImageResource(R.drawable.icon_phone_left_x)
            mTvRight.text = "右耳:未配置"
            mIvRight.setImageResource(R.drawable.icon_phone_right_x)
        }
    }

    /**
     * 转成mac地址
     */
    fun getMac4Content(mac: String): String {
        // A 12-character string is split into colon-separated pairs, for example "AABBCCDDEEFF"
        // becomes "AA:BB:CC:DD:EE:FF". Any other length, such as an address that already has
        // colons, is returned unchanged.
        if (mac.length != 12) {
            return mac
        } else {
            return try {
                "${mac.substring(0, 2)}:${mac.subSequence(2, 4)}:${mac.substring(4, 6)}:${mac.substring(6, 8)}:${mac.substring(
                        8,
                        10
                )}:${mac.substring(10, 12)}"
            } catch (e: Exception) {
                mac
            }
        }
    }


    /**
     * These are separate wait dialogs: one is shown while connecting, the other while the held
     * devices are being disconnected.
     */
    val mWaitLinkDialog by lazy { WaitDialog(this) }
    val mWaitCloesDialog by lazy { WaitDialog(this) }
    /**
     * The wait dialog is shown for 3000 ms after disconnectAllDevice has been called. Only then is
     * SearchNearEquipAct opened, with mBoxTalk2's state passed to say whether the one-earbud mode
     * is active.
     */
    fun showCloesDialogAndStartAct(langues1: LanguesBean, langues2: LanguesBean) {
        if (mWaitCloesDialog != null) {
            mWaitCloesDialog.dissmissWait()
        }
        if (mWaitCloesDialog != null) {
            mWaitCloesDialog.showWait(this, "移除自动配置")
        }
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (mWaitCloesDialog != null) {
                    mWaitCloesDialog.dissmissWait()
                }
                SearchNearEquipAct.instance(this@NewConversationAct,
                        langues1, langues2, mBoxTalk2.isChecked)
            }
        }, 3000)
    }

    /**
     * 手动配对
     */
    fun toSearch() {
        // This runs only while the language area is visible, which initViewPager ensures. Each
        // language bean is given the other through initSet before it is handed on. If a device is
        // held, the search screen opens after the delayed disconnect; otherwise it opens at once.
        if (mLL1.visibility == View.VISIBLE) {
            val langues1 = mData.get(mViewPager1.currentItem)
            val langues2 = mData.get(mViewPager2.currentItem)
            if (TextUtils.equals(langues1.name, langues2.name)) {
                ToastUtils.showLong("翻译不支持同种语言")
                return
            }

            langues1.initSet(langues2)
            langues2.initSet(langues1)

            isHandFinish = true
            //断开已有连接
            if (mDeviceLeft != null || mDeviceRight != null) {
                BleManager.getInstance().disconnectAllDevice()
                showCloesDialogAndStartAct(langues1, langues2)
            } else {
                SearchNearEquipAct.instance(this@NewConversationAct, langues1, langues2, mBoxTalk2.isChecked)
            }
        }
    }

    /**
     * The indexes in both lists match mData and the pager page indexes, and CommAdapter serves
     * fragments straight from these lists.
     */
    var mFragments = arrayListOf<LangueItemFrag>()
    var mFragments2 = arrayListOf<LangueItemFrag>()

    /**
     * The first onResume, which follows creation, keeps connections. Every later resume
     * disconnects all devices, for example when the user comes back from the talk screen or from
     * the settings screens.
     */
    var isFrist = true

    /**
     * The addresses and icons are refreshed here because onActivityResult or another screen may
     * have saved new values under auto_1 and auto_2.
     */
    override fun onResume() {
        super.onResume()
        if (isFrist) {
            isFrist = false
        } else {
            BleManager.getInstance().disconnectAllDevice()
        }

        if(!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
        }

        mac1 = SPUtils.getInstance().getString("auto_1")
        mac2 = SPUtils.getInstance().getString("auto_2")
        LOG.e("测试W", "刷新")
        setBleIcon(mac1, mac2)
    }

    /**
     * eventbus 通知ble断开连接
     */
    @Subscribe
    fun onBleEvent(event: BleEvent) {
        // Only BLE_OUT disconnects the devices here. The BLE_BREAK event that this class posts
        // from onDisConnected is ignored by this handler.
        if (event.getBleTypes() == BLE_TYPE.BLE_OUT) {
            BleManager.getInstance().disconnectAllDevice()
        }
    }

    /**
     * 初始化选择语言和耳机的区域（滑动列表）
     */
    fun initViewPager() {
        // Both adapters share supportFragmentManager. Each adapter takes its page count from mData
        // and its fragments from its own list.
        var adapter1 = CommAdapter(supportFragmentManager, mData, mFragments)
        var adapter2 = CommAdapter(supportFragmentManager, mData, mFragments2)

        mLL1.visibility = View.VISIBLE
        mLL2.visibility = View.VISIBLE

        // With this setting up to four pages on each side of the current page stay alive, so their
        // title state is kept while swiping.
        mViewPager1.offscreenPageLimit = 4
        mViewPager1.setPageTransformer(true, ZoomOutPageTransformer())
        mViewPager1.setAdapter(adapter1)

        // On each page change, only the fragment at the selected index gets setTitle(true); all
        // others get false.
        mViewPager1.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {

                for (i in 0 until mFragments.size step 1) {
                    mFragments.get(i).setTitle(position == i)
                }
            }
        })
        mViewPager2.offscreenPageLimit = 4
        mViewPager2.setPageTransformer(true, ZoomOutPageTransformer())
        mViewPager2.setAdapter(adapter2)
        mViewPager2.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {

                for (i in 0 until mFragments2.size step 1) {
                    mFragments2.get(i).setTitle(position == i)
                }
            }
        })
        // Pager 2 starts one index after pager 1, so the two pagers do not open on the same entry.
        // The currentItem values are applied 100 ms later, from the delayed runnable below.
        mFragments.get(0).setTitle(true)
        mFragments2.get(1).setTitle(true)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (mViewPager1 != null) {
                    mViewPager1.currentItem = 0
                }

                if (mViewPager2 != null) {
                    mViewPager2.currentItem = 1
                }
            }
        }, 100)

        //左侧手势
        val gesture: TalkGesture = TalkGesture()
        // A press on the left touch area moves pager 1 back one page and stops at index 0.
        gesture.setGesture(mViewL1!!, object : TalkGesture.onCustomGestureEvent2 {
            override fun onPresse() {
                //down
                if (mViewPager1.currentItem > 0) {
                    mViewPager1.currentItem = mViewPager1.currentItem - 1
                }
            }
        })
        //右侧手势
        val gesture1: TalkGesture = TalkGesture()
        // A press on the right touch area moves pager 1 forward one page.
        gesture1.setGesture(mViewR1!!, object : TalkGesture.onCustomGestureEvent2 {
            override fun onPresse() {
                //down
                if (mViewPager1.currentItem < mFragments.size) {
                    mViewPager1.currentItem = mViewPager1.currentItem + 1
                }
            }
        })
        //左侧手势
        val gesture2: TalkGesture = TalkGesture()
        // This is the same back-one-page behaviour for pager 2, also stopping at index 0.
        gesture2.setGesture(mViewL2!!, object : TalkGesture.onCustomGestureEvent2 {
            override fun onPresse() {
                //down
                if (mViewPager2.currentItem > 0) {
                    mViewPager2.currentItem = mViewPager2.currentItem - 1
                }
            }
        })
        //右侧手势
        val gesture3: TalkGesture = TalkGesture()
        // This is the same forward-one-page behaviour for pager 2.
        gesture3.setGesture(mViewR2!!, object : TalkGesture.onCustomGestureEvent2 {
            override fun onPresse() {
                //down
                if (mViewPager2.currentItem < mFragments2.size) {
                    mViewPager2.currentItem = mViewPager2.currentItem + 1
                }
            }
        })

        // This runnable fires at 50 ms, before the 100 ms runnable that sets the pager positions.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                mFragments.get(0).setTitle(true)
                mFragments2.get(0).setTitle(true)
            }
        }, 50)
    }

    /**
     * This must run before any other BleManager call in this class. A failed connect is retried 3
     * times, 5000 ms apart. A connect times out after 6000 ms and other operations after 10000 ms.
     * onDestroy undoes it with destroy().
     */
    fun initBle() {
        BleManager.getInstance().init(application)
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(3, 5000)
                .setConnectOverTime(6000)
                .setOperateTimeout(10000)
    }

    /**
     * The page count comes from data while the pages come from fras. Both lists are built together
     * in initBeforeLayout, so their sizes match.
     */
    class CommAdapter(
            fm: FragmentManager,
            var data: ArrayList<LanguesBean>,
            var fras: ArrayList<LangueItemFrag>
    ) :
            FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fras.get(position)
        }

        override fun getCount(): Int {
            return data.size
        }
    }

    /**
     * Both heartbeat timers are stopped before BleManager is torn down. Any exception from
     * cancelScan or destroy is swallowed so that teardown completes.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        disposableLeft?.dispose()
        disposableRight?.dispose()
        try {
            BleManager.getInstance().cancelScan()
            BleManager.getInstance().destroy()
        } catch (e: Exception) {}
    }

    /**
     * 连接
     */
    internal fun connect(mac: String, isLeft: Boolean) {

        // The wait dialog is shown on the UI thread, because connect is also called from a delayed
        // Handler runnable.
        runOnUiThread {
            mWaitLinkDialog.showWait(this, "正在检查\n点击耳机按钮")
        }

        // The stored address is formatted with colons before the connect call, and the callbacks
        // below close over isLeft to know which side they handle.
        BleManager.getInstance().connect(getMac4Content(mac), object : BleGattCallback() {
            override fun onStartConnect() {
                LOG.e(TAG, "开始连接 $mac")
                if (isLeft) {
                    countL++
                    if (countL % 3 == 0) {
                        ToastUtils.showLong("请点击 左耳 按钮激活")
                    }
                } else {
                    countR++
                    if (countR % 3 == 0) {
                        ToastUtils.showLong("请点击 右耳 按钮激活")
                    }
                }
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                LOG.e(TAG, "连接失败 $mac")
                mWaitLinkDialog.dissmissWait()
                // Only a failure whose description exactly matches the library's timeout text
                // gives the side-specific hint to press the earbud button. Every other failure
                // shows a generic message.
                if (TextUtils.equals(exception.description, "Timeout Exception Occurred!")) {
                    ToastUtils.showLong("请点击" + (if (isLeft) "左" else "右") + "耳机按钮后，重新再试")
                } else {
                    ToastUtils.showShort("连接失败")
                }
            }

            // Success resets the attempt counter, starts the verification write and records the
            // device. linkBle runs alongside the flow below, and checkReq does not wait for the
            // write to finish.
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                LOG.e(TAG, "连接成功 $mac")
                if (isLeft) {
                    countL = 0
                } else {
                    countR = 0
                }

                linkBle(bleDevice, isLeft)

                if (isLeft) {
                    mDeviceLeft = bleDevice
                } else {
                    mDeviceRight = bleDevice
                }

                // In mode 1, a left success keeps the wait dialog open and connects the right
                // earbud 500 ms later, using the field mac2. A right success closes the dialog and
                // moves on to checkReq. In mode 2, one success is enough.
                if (mBoxTalk1.isChecked) {
                    if (!isLeft) {
                        mWaitLinkDialog.dissmissWait()
                        checkReq(arrayListOf<String>())
                    } else {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                connect(mac2, false)
                            }
                        }, 500)
                    }
                } else {
                    mWaitLinkDialog.dissmissWait()
                    checkReq(arrayListOf<String>())
                }
            }

            // This clears the side's device field, so checkReq will refuse that side until it
            // reconnects.
            override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    bleDevice: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
            ) {
                LOG.e(TAG, "断开连接 " + mac)

                var temp = " xx "
                if (isLeft) {
                    temp = "左耳"
                    mDeviceLeft = null
                    runOnUiThread {
                        // The disconnect status is shown only when it is non-zero and the "test"
                        // preference is true.
                        if (status != 0 && SPUtils.getInstance().getBoolean("test")) {
                            ToastUtils.showLong("$temp" + "断开：$status")
                        }
                    }
                } else {
                    temp = "右耳"
                    mDeviceRight = null
                    runOnUiThread {
                        if (status != 0 && SPUtils.getInstance().getBoolean("test")) {
                            ToastUtils.showLong("$temp" + "断开：$status")
                        }
                    }
                }

                LOG.e(TAG, " 监听状态断开 $temp" + "/${isActiveDisConnected}/${status}")
                // After the heartbeat for this side is released, both events are posted so that
                // other subscribers learn of the break.
                removeDevice(bleDevice, isLeft)
                EventBus.getDefault().post(BleEvent(BLE_TYPE.BLE_BREAK))
                EventBus.getDefault().post(BleBreakEvent())
            }
        })
    }

    /**
     * 释放连接与定时器
     */
    fun removeDevice(bleDevice: BleDevice, isLeft: Boolean) {
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice)
        }
        if (isLeft) {
            disposableLeft?.dispose()
        } else {
            disposableRight?.dispose()
        }
    }

    /**
     * 绑定ble
     * 写入 校验数据
     */
    fun linkBle(bleDevice: BleDevice, isLeft: Boolean) {

        // The bytes from BLEConstants.id are written to the special_1_vertiy characteristic of the
        // BLEConstants.server service.
        BleManager.getInstance().write(bleDevice,
                BLEConstants.server,
                BLEConstants.special_1_vertiy,
                HexUtil.hexStringToBytes(BLEConstants.id),
                object : BleWriteCallback() {
                    override fun onWriteSuccess(sendPointer: Int, total: Int, justWrite: ByteArray) {
                        val s = if (isLeft) "##左耳##" else "##右耳##"
                        LOG.e(TAG, "校验 成功" + s)
                        // A successful write starts a heartbeat every 3000 ms. Any earlier timer
                        // for the same side is disposed first, so each side has at most one
                        // heartbeat running.
                        val disposable = RxTimerUtil.interval(3000, object : RxTimerUtil.IRxNext {
                            override fun doNext(number: Long) {
                                sendLinkLifeMsg(bleDevice, isLeft, number)
                            }
                        })
                        if (isLeft) {
                            disposableLeft?.dispose()
                            disposableLeft = disposable
                        } else {
                            disposableRight?.dispose()
                            disposableRight = disposable
                        }
                    }

                    // A failed write reports the error code and then releases the device and its
                    // heartbeat through removeDevice.
                    override fun onWriteFailure(exception: BleException?) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                ToastUtils.showShort("校验失败" + exception!!.code)
                            }
                        })
                        LOG.e(TAG, "校验失败" + exception!!.description)
                        removeDevice(bleDevice, isLeft)
                    }
                })
    }

    /**
     * This flag is shared by both sides. Any successful heartbeat sets it back to true, which
     * re-arms one immediate retry for the next failure.
     */
    var isFristBreak = true

    /**
     * 连接心跳定时器
     */
    var disposableLeft: Disposable? = null
    var disposableRight: Disposable? = null

    /**
     * 发送心跳
     */
    fun sendLinkLifeMsg(bleDevice: BleDevice, isLeft: Boolean, time: Long) {
        BleManager.getInstance().write(
                bleDevice,
                BLEConstants.server,
                BLEConstants.special_4_live,
                HexUtil.hexStringToBytes("00"),
                object : BleWriteCallback() {
                    override fun onWriteSuccess(sendPointer: Int, total: Int, justWrite: ByteArray) {
                        isFristBreak = true
                        LOG.e(TAG, "界面 心跳成功：left?" + isLeft)
                    }

                    override fun onWriteFailure(exception: BleException?) {
                        LOG.e(TAG,
                                "界面 心跳失败：left?" + isLeft + exception!!.code.toString() + " / " + exception.description
                        )
                        // Only the first failure after a success is retried. Because the flag
                        // stays false until a heartbeat succeeds, two failures in a row send just
                        // one retry.
                        if (isFristBreak) {
                            isFristBreak = false
                            sendLinkLifeMsg(bleDevice, isLeft, time)
                            LOG.e(TAG, "界面 第一次断开 心跳发送失败 重新发送" + exception.code)
                        }
                        // A failure whose description contains "connect" stops the heartbeats of
                        // both sides, not only the side that failed.
                        if (exception.description.contains("connect")) {
                            LOG.e(TAG, "界面 心跳发送失败 断开定时器" + isLeft)
                            disposableLeft?.dispose()
                            disposableRight?.dispose()
                        }
                    }
                })
    }

    /**
     * 连接成功后 直接进行其他校验或操作
     */
    fun checkReq(hids: ArrayList<String>) {
        // Mode 1 needs both devices. Mode 2 needs only the device on the selected side, so a
        // missing device on the other side is allowed.
        if (mBoxTalk1.isChecked) {
            if (mDeviceLeft == null) {
                ToastUtils.showShort("左耳已断线")
                return
            }
            if (mDeviceRight == null) {
                ToastUtils.showShort("右耳已断线")
                return
            }
        } else {
            if (mBoxLeft.isChecked) {
                if (mDeviceLeft == null) {
                    ToastUtils.showShort("左耳已断线")
                    return
                }
            } else {
                if (mDeviceRight == null) {
                    ToastUtils.showShort("右耳已断线")
                    return
                }
            }
        }

        // The languages are checked again here because the user may have swiped the pagers while
        // the connection was in progress.
        val langues1 = mData.get(mViewPager1.currentItem)
        val langues2 = mData.get(mViewPager2.currentItem)
        if (TextUtils.equals(langues1.name, langues2.name)) {
            ToastUtils.showLong("翻译不支持同种语言")
            return
        }

        langues1.initSet(langues2)
        langues2.initSet(langues1)

        isHandFinish = true
        // Both heartbeats are disposed before the talk screen opens. Mode 2 passes only the
        // selected device plus a flag saying whether it is the left one; mode 1 passes both
        // devices.
        if (mBoxTalk2.isChecked) {

            disposableLeft?.dispose()
            disposableRight?.dispose()
            BaseTalkAct.startQuesTalk(
                    this, langues1, langues2,
                    if (mBoxLeft.isChecked) mDeviceLeft!! else mDeviceRight!!, mBoxLeft.isChecked
            )

        } else {
            disposableLeft?.dispose()
            disposableRight?.dispose()
            BaseTalkAct.startTalk(
                    this@NewConversationAct, langues1, langues2,
                    mDeviceLeft!!, mDeviceRight!!
            )
        }
    }

    /**
     * Set to true in toSearch and checkReq just before they leave for the next screen.
     */
    var isHandFinish = false

    /**
     * REQUEST_CODE_OPEN_GPS is used when opening the location settings.
     * REQUEST_CODE_PERMISSION_LOCATION is used for the runtime permission request.
     */
    private val REQUEST_CODE_OPEN_GPS = 1
    private val REQUEST_CODE_PERMISSION_LOCATION = 2

    /**
     * Only request code 1 with RESULT_OK and a "codedContent" extra is handled. showAutoDialog
     * also calls this method directly to save a typed pair.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //处理扫描结果（在界面上显示）
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (null != data) {
                val bundle = data.getStringExtra("codedContent")
                if (!TextUtils.isEmpty(bundle) && bundle.contains("/")) {
                    // The scanned content holds "left/right". The text before the first "/" is
                    // saved as auto_1 and the text after it as auto_2; content with no "/" is
                    // ignored.
                    val index = bundle.indexOf("/")
                    // A string with several "/" splits at the first one: "a/b/c" gives mac1 "a"
                    // and mac2 "b/c".
                    mac1 = bundle.substring(0, index)
                    mac2 = bundle.substring(bundle.indexOf("/") + 1)

                    SPUtils.getInstance().put("auto_1", mac1)
                    SPUtils.getInstance().put("auto_2", mac2)

                    // After saving, the icons are refreshed, the setup dialog is closed and the
                    // Bluetooth settings screen is opened.
                    setBleIcon(mac1, mac2)
                    dialog?.dismiss()

                    toBT()
                }
            }
        }

    }

    /**
     * Later calls only show the existing dialog again if it is hidden, so its listeners are bound
     * once.
     */
    fun showAutoDialog() {
        if (dialog == null) {
            dialog = AutoSetDialog.newInstance(this).setCancelTxt("手动配置")!!.setClickListen(object : AutoSetDialog.setOnSelDialog {
                override fun sureClicks() {
                    // A typed "left/right" pair is saved as a scanned one is.
                    val typed = dialog!!.mTvContent2!!.text.toString()
                    if (typed.contains("/")) onActivityResult(1, RESULT_OK, Intent().putExtra("codedContent", typed))
                }

                // The cancel button starts the manual search and then opens the Bluetooth settings
                // on top of it.
                override fun cancelClicks() {
                    toSearch()
                    toBT()
                }
            })!!.showDialog()
        } else {
            if (!dialog!!.isShowing) {
                dialog!!.showDialog()
            }
        }
    }

    /**
     * Opens the system Bluetooth settings screen, with a toast naming the headset to pick for
     * pairing.
     */
    fun toBT() {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        startActivity(intent)
        ToastUtils.showLong("选中NewTranx耳机配对连接")
    }

    /**
     * 检查权限  蓝牙是否开启  并检测gps  开始扫描
     */
    private fun checkPermissions() {
        // Bluetooth is checked twice, first through BleManager and then through the platform
        // adapter, and either check stops the flow.
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        }
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            return
        }
        val permissions = arrayOf<String>(Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO)

        val needRequest = ArrayList<String>()

        // Each permission already granted is passed to onPermissionGranted separately. Only
        // ACCESS_FINE_LOCATION starts the scan, so if location is not yet granted, the flow stops
        // at the request below.
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) !== PackageManager.PERMISSION_GRANTED) {
                needRequest.add(perm)
            } else {
                onPermissionGranted(perm)
            }
        }

        if (!needRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, needRequest.toTypedArray(), REQUEST_CODE_PERMISSION_LOCATION)
        }
    }

    /**
     * On Android M and later with GPS off, a non-cancelable dialog appears: "cancel" finishes the
     * activity and the other button opens the location settings. In every other case the scan
     * starts.
     */
    override fun onPermissionGranted(permission: String) {
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("当前手机扫描蓝牙需要打开定位功能。")
                            .setNegativeButton("取消",
                                    DialogInterface.OnClickListener { _, _ -> finish() })
                            .setPositiveButton("前往设置",
                                    DialogInterface.OnClickListener { _, _ ->
                                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                        startActivityForResult(intent, REQUEST_CODE_OPEN_GPS)
                                    })
                            .setCancelable(false)
                            .show()
                } else {

                    setScanRule()
                    startScan()
                }
            }
        }
    }

    /**
     * Only the GPS provider is checked; a network-based location provider does not count.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = this
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * 初始化扫描规则（mac）
     */
    private fun setScanRule(macSet: String = "") {
        // The scan is filtered to the service UUID from BLEConstants.server when it is non-empty.
        // Errors, such as a malformed UUID string, are only logged, and the previous scan rule
        // stays in place.
        try {

            val serviceUuids: Array<UUID>
            val serviceUuid = BLEConstants.server
            if (!TextUtils.isEmpty(serviceUuid)) {
                serviceUuids = arrayOf<UUID>(UUID.fromString(serviceUuid))
            } else {
                serviceUuids = arrayOf<UUID>()
            }

            val mac = macSet

            val scanRuleConfig = BleScanRuleConfig.Builder()
                    .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备
                    .setDeviceName(true, "")   // 只扫描指定广播名的设备
                    .setDeviceMac(mac)                  // 只扫描指定mac的设备
                    .setAutoConnect(false)      // 连接时的autoConnect参数
                    .setScanTimeOut(5000)               // 扫描超时时间
                    .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
        } catch (e: Exception) {
            LOG.e(LOG.TAG_Error, "蓝牙扫描过程" + e.message)
        }

    }

    private fun startScan() {
        if (!BleManager.getInstance().isSupportBle) {
            ToastUtils.showShort("不支持蓝牙")
            return
        }
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        }
        // The scan callbacks ignore their results, so the scan has no effect on which device is
        // connected.
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {

            }

            @SuppressLint("NewApi")
            override fun onScanning(result: BleDevice) {

            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {

            }

            override fun onLeScan(bleDevice: BleDevice?) {
            }
        })

        // Called straight after scan() returns, not when the scan finishes, so connecting uses the
        // stored addresses directly.
        checkAndConnect()
    }
}
