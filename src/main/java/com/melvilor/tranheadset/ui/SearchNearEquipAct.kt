/*
 * Scans for nearby Bluetooth LE earpieces, sorts each advertised device into a left or right list
 * by a flag in its scan record, connects the one the user taps and hands the connected devices to
 * the talk screen. A scan starts only after checkPermissions finds Bluetooth on and location
 * permission granted, and, on Android 6 and later, after the GPS provider is on; the path runs
 * through onPermissionGranted, setScanRule and startScan, and addBle feeds results into the two
 * adapters. A tap runs onItemClick, then connect, then ConnectGattCallback. Outside question mode
 * that callback writes a verification id through linkBle, and LinkBleWriteCallback decides which
 * entries stay selected; in question mode connectLinkReq asks the server to link the device,
 * starts the server heartbeat and opens the talk screen. The activity and these callbacks share
 * linkLeft, isConnect, nextConnect and the two heartbeat disposables, so linkLeft must be set
 * before a connect starts.
 */
package com.melvilor.tranheadset.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.PhoneUtils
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
import com.melvilor.basemodel.dialog.WaitDialog
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.adapter.SearchNearEquipAdapter
import com.melvilor.tranheadset.bean.AReqBean
import com.melvilor.tranheadset.bean.BleBreakEvent
import com.melvilor.tranheadset.bean.EarEquipBean
import com.melvilor.tranheadset.bean.langues.LanguesBean
import com.melvilor.tranheadset.ble.BLEConstants
import com.melvilor.tranheadset.web.ARequest
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.INTENT_IS_QUES
import com.melvilor.tranheadset.weigth.INTENT_LAGUES_1
import com.melvilor.tranheadset.weigth.INTENT_LAGUES_2

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 搜索附近的蓝牙并且连接
 *
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("MissingPermission")
class SearchNearEquipAct : BaseAct() {

    override fun setLayoutRes(): Int {
        return R.layout.act_search_near
    }

    companion object {
        /**
         * Starts this screen with the talk mode and the two languages; checkReq and connectLinkReq
         * read the languages back with getSerializableExtra and a cast, so both beans must travel
         * as Serializable extras.
         */
        fun instance(context: Context, langues1: LanguesBean, langues2: LanguesBean, isQues: Boolean) {
            val intent = Intent(context, SearchNearEquipAct::class.java)
            intent.putExtra(INTENT_IS_QUES, isQues)
            intent.putExtra(INTENT_LAGUES_1, langues1)
            intent.putExtra(INTENT_LAGUES_2, langues2)
            context.startActivity(intent)
        }
    }

    /**
     * Set once in initBeforeLayout from INTENT_IS_QUES: QUES when true, CONVS_AUTO otherwise; most
     * branches below split on it.
     */
    var type = TranConstants.TALK_TYPE.QUES //是否是问答模式
    var mAdapterLeft: SearchNearEquipAdapter? = null
    /**
     * Backing list of the left adapter; the adapter is built on this same list, so an edit here
     * shows once notifyDataSetChanged is called.
     */
    var mDataLeft = ArrayList<EarEquipBean>()
    var mAdapterRight: SearchNearEquipAdapter? = null
    var mDataRight = ArrayList<EarEquipBean>()
    /**
     * Filled when a connect succeeds or its verification write does, and passed to the talk
     * screen; the start button, checkReq and connectLinkReq dereference them with !!, so the
     * matching one must be set before those run.
     */
    var mDeviceLeft: BleDevice? = null //左耳
    var mDeviceRight: BleDevice? = null
    /**
     * Heartbeat timers from startHeartbeat, one per side; disposing one stops that side's periodic
     * writes.
     */
    var disposableLeft: Disposable? = null
    var disposableRight: Disposable? = null
    var isFrist = true //第一次打开
    /**
     * True while a connect outside question mode waits for its verification write; during that
     * time connect parks devices in nextConnect instead of connecting them.
     */
    var isConnect = false //是否有设备连接
    /**
     * Holds just one device, so a second parked connect replaces the first.
     */
    var nextConnect: BleDevice? = null //在连接中，存储下要连接的设备
    /**
     * The gatt and write callbacks read this to decide whether a connected device fills
     * mDeviceLeft or mDeviceRight.
     */
    var linkLeft = true //连接的是左耳还是右耳
    var linkPos = 0 //连接的上哪个position
    /**
     * Set when the server link request succeeds; after that a connect success in question mode
     * starts the device heartbeat instead of linking again. Every resume after the first resets
     * it.
     */
    var startReq = false //是否开启通讯了
    /**
     * Allows one immediate resend after a failed heartbeat write; a successful write sets it back
     * to true.
     */
    var isFristBreak = true //第一次断开

    override fun initBeforeLayout() {
        // A missing extra reads as false, which selects CONVS_AUTO.
        type = if (intent.getBooleanExtra(INTENT_IS_QUES, false)) {
            TranConstants.TALK_TYPE.QUES
        } else TranConstants.TALK_TYPE.CONVS_AUTO
        setTitleMsg("周边设备" + BaseApplication.isDebugVersionName)
        SPUtils.getInstance().put("auto", false)
        if (BaseApplication.isDebugVersion) {
            setTitleClick(View.OnLongClickListener { true })
        }
        showBack(View.OnClickListener {
            finish()
        })
        // The re-search button runs the whole permission path again, which ends in a new scan when
        // everything is granted.
        setSubTitleMsg("重新搜索", View.OnClickListener {
            checkPermissions()
        }, R.drawable.press_search)
        initRecyclerView()
        //点击事件监听
        mAdapterLeft?.setOnItemChildClickListener { adapter, view, pos ->
            onItemClick(true, pos)
        }
        mAdapterRight?.setOnItemChildClickListener { adapter, view, pos ->
            onItemClick(false, pos)
        }
        // Talk may start only with a selection that checkEnableTalk accepts; otherwise a hint is
        // shown and checkPermissions runs again, which can start a new scan.
        findViewById<TextView>(R.id.mIvStartTalk).setOnClickListener {
            if (checkEnableTalk()) {
                if (type == TranConstants.TALK_TYPE.QUES) {
                    var list = ArrayList<String>()
                    // In question mode the device comes from the side linkLeft last recorded.
                    list.add(ARequest.getId(if (linkLeft) mDeviceLeft!! else mDeviceRight!!))
                    checkReq(list)
                } else {
                    // Outside question mode both connected device slots must be filled, not only
                    // entries selected in the lists.
                    if (mDeviceLeft == null) {
                        ToastUtils.showShort("左耳未连上")
                    } else if (mDeviceRight == null) {
                        ToastUtils.showShort("右耳未连上")
                    } else {
                        var list = ArrayList<String>()
                        list.add(ARequest.getId(mDeviceLeft))
                        list.add(ARequest.getId(mDeviceRight))
                        checkReq(list)
                    }
                }
            } else {
                ToastUtils.showShort(if (type == TranConstants.TALK_TYPE.QUES) {
                    "请连接耳机"
                } else "请同时连接左右耳机！")
                checkPermissions()
            }
        }
        //蓝牙搜索
        initBle()
        // Listens for the adapter turning off so that the lists are cleared; an exception from
        // registration is ignored.
        try {
            registerBoradcastReceiver(this@SearchNearEquipAct)
        } catch (e: Exception) {
        }
        // Runs after initBle so the BleManager it queries has been initialized; this starts the
        // first scan.
        checkPermissions()
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙")
            return
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows initBeforeLayout, which already started a scan, so only later
        // resumes reset the screen: the server-link flag, both lists and all connections are
        // dropped and a fresh scan is started.
        if (isFrist) {
            isFrist = false
        } else {
            startReq = false
            mDataLeft.clear()
            mDataRight.clear()
            mAdapterLeft!!.notifyDataSetChanged()
            mAdapterRight!!.notifyDataSetChanged()
            // Errors while cancelling or disconnecting are ignored so the rescan below still runs.
            try {
                BleManager.getInstance().cancelScan()
                BleManager.getInstance().disconnectAllDevice()
            } catch (e: Exception) {
            }
            checkPermissions()
        }
    }

    /**
     * EventBus handler: a BleBreakEvent reruns the permission path, the same one the re-search
     * button uses.
     */
    @Subscribe
    fun onBleBreakEvent(event: BleBreakEvent) {
        checkPermissions()
    }

    /**
     * Called once from initBeforeLayout. A failed connect is retried up to 10 times, 5000 ms
     * apart; a connect times out after 20000 ms and other operations after 10000 ms.
     */
    fun initBle() {
        BleManager.getInstance().init(application)
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(10, 5000)
            .setConnectOverTime(20000)
            .operateTimeout = 10000
    }

    /**
     * Toggles the tapped entry. Example: in the left list entry 1 is checked and the user taps
     * entry 2. linkPos becomes 2, linkLeft becomes true and entry 2 is connected; entry 1 is
     * disconnected and unchecked, and entry 0 stays unchecked. In question mode every checked
     * entry of the right list is disconnected too, so only one earpiece stays in use.
     */
    fun onItemClick(isLeft: Boolean, pos: Int) {
        var data = if (isLeft) this.mDataLeft else this.mDataRight
        var otherData = if (isLeft) this.mDataRight else this.mDataLeft
        if (type == TranConstants.TALK_TYPE.QUES) {
            // The tapped mac is saved under auto_1 for the left list and under auto_2 for the
            // right one.
            if (isLeft) {
                SPUtils.getInstance().put("auto_1", data[pos].device.mac)
            } else {
                SPUtils.getInstance().put("auto_2", data[pos].device.mac)
            }
        } else {
            if (isLeft) {
                SPUtils.getInstance().put("auto_1", data[pos].device.mac)
            } else {
                SPUtils.getInstance().put("auto_2", data[pos].device.mac)
            }
        }
        // Tapping a selected entry unselects it; removeDevice with the default isLink keeps the
        // entry in its list and only disconnects it and stops that side's heartbeat.
        if (data[pos].isCheck) {
            data[pos].isCheck = false
            //开始断开
            removeDevice(data[pos].device)
            showCloesDialog() //断开提示
        } else {
            for (i in 0 until data.size) {
                if (pos == i) {
                    linkPos = pos
                    linkLeft = isLeft
                    connect(data[pos].device)
                } else {
                    if (data[i].isCheck) {//存在mac不同并且连接了蓝牙就！断开
                        removeDevice(data[i].device)
                    }
                    data[i].isCheck = false
                }
            }
            //ban另一边的
            if (type == TranConstants.TALK_TYPE.QUES) {
                for (i in 0 until otherData.size) {
                    if (otherData[i].isCheck) {//存在mac不同的就！断开，只管断开，这个条件不做其他操作
                        removeDevice(otherData[i].device)
                    }
                    otherData[i].isCheck = false
                }
            }
        }
        mAdapterLeft!!.notifyDataSetChanged()
        mAdapterRight!!.notifyDataSetChanged()
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.mRecyclerLeft).setHasFixedSize(true)
        mAdapterLeft = SearchNearEquipAdapter(mDataLeft)
        findViewById<RecyclerView>(R.id.mRecyclerLeft).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerLeft).adapter = mAdapterLeft
        findViewById<RecyclerView>(R.id.mRecyclerRight).setHasFixedSize(true)
        mAdapterRight = SearchNearEquipAdapter(mDataRight)
        findViewById<RecyclerView>(R.id.mRecyclerRight).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerRight).adapter = mAdapterRight
    }

    /**
     * Stops scanning, releases BleManager, stops both heartbeat timers and unregisters the state
     * receiver before the base teardown; errors from BleManager are ignored.
     */
    override fun onDestroy() {
        try {
            BleManager.getInstance().cancelScan()
            BleManager.getInstance().destroy()
        } catch (e: Exception) {
        }
        disposableLeft?.dispose()
        disposableRight?.dispose()
        unregisterReceiver(stateChangeReceiver)
        super.onDestroy()
    }


    /**
     * Decides from the isCheck flags in the lists, not from mDeviceLeft and mDeviceRight. Example:
     * one checked left entry and no checked right entry give true in question mode and false
     * otherwise.
     */
    fun checkEnableTalk(): Boolean {
        if (type == TranConstants.TALK_TYPE.QUES) {//只要一个有选择的就可以通讯
            for (i in 0 until mDataLeft.size) {
                if (mDataLeft[i].isCheck) {
                    return true
                }
            }
            for (i in 0 until mDataRight.size) {
                if (mDataRight[i].isCheck) {
                    return true
                }
            }
            return false
        } else {//需要都有才行
            var left = false
            var right = false
            for (i in 0 until mDataLeft.size) {
                if (mDataLeft[i].isCheck) {
                    left = true
                }
            }
            for (i in 0 until mDataRight.size) {
                if (mDataRight[i].isCheck) {
                    right = true
                }
            }
            return left && right
        }
    }

    /**
     * Stops both heartbeat timers before opening the talk screen, and outside question mode
     * cancels the scan too. In question mode it passes only the device on the linkLeft side,
     * together with that side flag.
     */
    fun checkReq(hids: ArrayList<String>) {
        if (type == TranConstants.TALK_TYPE.QUES) {
            disposableLeft?.dispose()
            disposableRight?.dispose()
            BaseTalkAct.startQuesTalk(
                this@SearchNearEquipAct,
                intent.getSerializableExtra(INTENT_LAGUES_1) as LanguesBean,
                intent.getSerializableExtra(INTENT_LAGUES_2) as LanguesBean,
                if (linkLeft) mDeviceLeft!! else mDeviceRight!!,
                linkLeft
            )
        } else {
            disposableLeft?.dispose()
            disposableRight?.dispose()
            BleManager.getInstance().cancelScan()
            BaseTalkAct.startTalk(
                this@SearchNearEquipAct,
                intent.getSerializableExtra(INTENT_LAGUES_1) as LanguesBean,
                intent.getSerializableExtra(INTENT_LAGUES_2) as LanguesBean,
                mDeviceLeft!!,
                mDeviceRight!!
            )
        }
    }

    /**
     * Asks the server to link this phone's device id with the given earpiece ids. On code 200 it
     * sets startReq, starts the server heartbeat at attempt 0 and opens the talk screen the same
     * way checkReq does; any other code shows the server's message and data.
     */
    fun connectLinkReq(ids: ArrayList<String>) {
        ARequest.conectLink(PhoneUtils.getDeviceId(), ids, object : Callback<AReqBean> {
            override fun onFailure(call: Call<AReqBean>, t: Throwable) {
                ToastUtils.showShort("连接失败，请稍后再试")
            }

            override fun onResponse(call: Call<AReqBean>, response: Response<AReqBean>) {
                // A missing body means an error response, so its error body text is shown and
                // logged.
                if (response.body() == null) {
                    val e = response.errorBody()!!.string()
                    ToastUtils.showShort(e)
                    LOG.e("&&&", "e 2" + e)
                } else {
                    val body = response.body()!!
                    if (body.code == 200) {
                        startReq = true
                        val code = body.data
                        heartReq(code, ids, "0")
                        if (type == TranConstants.TALK_TYPE.QUES) {
                            disposableLeft?.dispose()
                            disposableRight?.dispose()
                            BaseTalkAct.startQuesTalk(
                                this@SearchNearEquipAct,
                                intent.getSerializableExtra(INTENT_LAGUES_1) as LanguesBean,
                                intent.getSerializableExtra(INTENT_LAGUES_2) as LanguesBean,
                                if (linkLeft) mDeviceLeft!! else mDeviceRight!!,
                                linkLeft
                            )
                        } else {
                            disposableLeft?.dispose()
                            disposableRight?.dispose()
                            BleManager.getInstance().cancelScan()
                            BaseTalkAct.startTalk(
                                this@SearchNearEquipAct,
                                intent.getSerializableExtra(INTENT_LAGUES_1) as LanguesBean,
                                intent.getSerializableExtra(INTENT_LAGUES_2) as LanguesBean,
                                mDeviceLeft!!,
                                mDeviceRight!!
                            )
                        }
                    } else {
                        ToastUtils.showLong(body.message + "\n" + body.data)
                    }
                }
            }

        })
    }

    /**
     * Joins the ids with commas and sends them after the link code and an underscore. Example:
     * code abc with ids [x, y] sends abc_x,y. time counts attempts as a decimal string, and
     * HeartReqCallback raises it on each failure.
     */
    fun heartReq(code: String, ids: ArrayList<String>, time: String) {

        var idStr = ""
        for (i in 0 until ids.size) {
            idStr += ids[i]
            if (i != ids.size - 1) {
                idStr += ","
            }
        }
        ARequest.heart("${code}_${idStr}", time, HeartReqCallback(this, code, ids, time))
    }

    /**
     * Looks for the entry with the same device key, left list first, and returns after a left
     * match. With isLink true it only unchecks the entry; with false it removes the entry from its
     * list, refreshes the adapter and shows the disconnect dialog. In both cases a connected
     * device is disconnected and that side's heartbeat timer is stopped. Exceptions are logged,
     * not thrown.
     */
    fun removeDevice(bleDevice: BleDevice, isLink: Boolean = true) {
        try {
            for (i in 0 until mDataLeft.size) {
                if (mDataLeft[i].device.key == bleDevice.key) {
                    if (isLink) {
                        mDataLeft[i].isCheck = false
                    } else {
                        mDataLeft.removeAt(i)
                        mAdapterLeft!!.notifyDataSetChanged()
                        showCloesDialog()
                    }
                    if (BleManager.getInstance().isConnected(bleDevice))
                        BleManager.getInstance().disconnect(bleDevice)
                    if (disposableLeft != null) {
                        disposableLeft?.dispose()
                        LOG.e(LOG.TAG_Heart, "搜索界面 L定时断开")
                    }
                    return
                }
            }
            for (i in 0 until mDataRight.size) {
                if (mDataRight[i].device.key == bleDevice.key) {
                    if (isLink) {
                        mDataRight[i].isCheck = false
                    } else {
                        mDataRight.removeAt(i)
                        mAdapterRight!!.notifyDataSetChanged()
                        showCloesDialog()
                    }
                    if (BleManager.getInstance().isConnected(bleDevice))
                        BleManager.getInstance().disconnect(bleDevice)
                    if (disposableRight != null) {
                        disposableRight?.dispose()
                        LOG.e(LOG.TAG_Heart, "搜索界面 R定时断开")
                    }
                }
            }
        } catch (e: Exception) {
            LOG.e(LOG.TAG_BLE_ERROR, "断开设备异常，错误" + e.message)
        }
    }

    /**
     * Dismisses the connect dialog and writes the id, converted from hex to bytes, to the
     * special_1_vertiy characteristic of the server service; LinkBleWriteCallback then decides
     * which entries stay selected.
     */
    fun linkBle(bleDevice: BleDevice, isLeft: Boolean) {
        mWaitLinkDialog.dissmissWait()
        BleManager.getInstance().write(
            bleDevice,
            BLEConstants.server,
            BLEConstants.special_1_vertiy,
            HexUtil.hexStringToBytes(BLEConstants.id),
            if (type == TranConstants.TALK_TYPE.QUES) LinkBleWriteCallback(this, bleDevice, isLeft) else com.melvilor.tranheadset.ui.LinkBleWriteCallback(this, bleDevice, isLeft)
        )
    }

    /**
     * Writes one zero byte to the special_4_live characteristic as a device heartbeat. The
     * startHeartbeat timer calls it every 3 seconds, so it runs on an RxJava interval thread, not
     * the main thread.
     */
    fun sendLinkLifeMsg(bleDevice: BleDevice, isLeft: Boolean, time: Long) {
        BleManager.getInstance().write(
            bleDevice,
            BLEConstants.server,
            BLEConstants.special_4_live,
            HexUtil.hexStringToBytes("00"),
            object : BleWriteCallback() {
                override fun onWriteFailure(exception: BleException?) {//失败后第一次会重新发送
                    LOG.e(
                        LOG.TAG_Heart,
                        "搜索界面 心跳失败：left?" + isLeft + exception!!.code.toString() + " / " + exception.description
                    )
                    //断开后重新发
                    if (isFristBreak) {
                        // Only the first failure in a row is resent at once; the flag stays false
                        // until a write succeeds, so later failures are only logged.
                        isFristBreak = false
                        sendLinkLifeMsg(bleDevice, isLeft, time)
                        LOG.e(
                            LOG.TAG_Heart,
                            "搜索界面 第一次断开 心跳发送失败 重新发送" + exception.code
                        )
                    }
                    // A failure whose description mentions connect stops both heartbeat timers,
                    // not only this side's.
                    if (exception.description.contains("connect")) {
                        LOG.e(LOG.TAG_Heart, "搜索界面 心跳发送失败 断开定时器" + isLeft)
                        disposableLeft?.dispose()
                        disposableRight?.dispose()
                    }
                }

                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    isFristBreak = true
                    LOG.e(LOG.TAG_Heart, "搜索界面 心跳成功：left?" + isLeft)
                }
            })
    }


    /**
     * Shows the search wait dialog with a disconnecting text, then dismisses it again after 3000
     * ms.
     */
    fun showCloesDialog() {
        if (mWaitSearchDialog != null) {
            mWaitSearchDialog!!.dissmissWait()
        }
        if (mWaitSearchDialog != null) {
            mWaitSearchDialog!!.showWait(this, "正在断开")
        }
        Handler().postDelayed({
            if (mWaitCloesDialog != null) {
                mWaitSearchDialog!!.dissmissWait()
            }
        }, 3000)
    }

    /**
     * Disables the re-search button and labels it as searching until setSearchFinishUI enables it
     * again.
     */
    fun setSearchingUI() {
        setSubTitleEnable(false, "搜索中")
        mWaitSearchDialog.showWait(this)
    }

    /**
     * addBle calls this for each device that carries the marker; only the dialog goes away, and
     * the button stays disabled until the scan finishes.
     */
    fun setSearchSomethingUI() {
        mWaitSearchDialog.dissmissWait()
    }

    fun setSearchFinishUI() {
        setSubTitleEnable(true, "重新搜索")
        mWaitSearchDialog.dissmissWait()
    }

    /**
     * Clears both device lists when Bluetooth is turning off or is off; the other states change
     * nothing.
     */
    private val stateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                when (blueState) {
                    BluetoothAdapter.STATE_TURNING_ON -> {
                    }
                    BluetoothAdapter.STATE_ON -> {
                    }
                    BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                        ToastUtils.showShort("蓝牙已断开")
                        mDataLeft.clear()
                        mDataRight.clear()
                        mAdapterLeft!!.notifyDataSetChanged()
                        mAdapterRight!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Each dialog is created on first use; showCloesDialog also uses the search dialog as its
     * disconnect notice.
     */
    val mWaitSearchDialog: WaitDialog by lazy { WaitDialog(this) }
    val mWaitLinkDialog: WaitDialog by lazy { WaitDialog(this) }
    val mWaitCloesDialog: WaitDialog by lazy { WaitDialog(this) }

    private fun registerBoradcastReceiver(context: Context) {
        //注册蓝牙状态监听广播接收者
        val stateChangeFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(stateChangeReceiver, stateChangeFilter)
    }

    /**
     * Code 1 marks the return from location settings in onActivityResult, and code 2 marks the
     * runtime permission request.
     */
    private val REQUEST_CODE_OPEN_GPS = 1
    private val REQUEST_CODE_PERMISSION_LOCATION = 2

    /**
     * If Bluetooth is off it asks to enable it and returns, so the caller must try again once it
     * is on. Each granted permission goes to onPermissionGranted at once, and all denied ones are
     * requested together in one call.
     */
    private fun checkPermissions() {
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        }
        var bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            return
        }
        val permissions = arrayOf(
            BLUETOOTH,
            ACCESS_FINE_LOCATION,
            READ_PHONE_STATE,
            BLUETOOTH_ADMIN,
            WRITE_EXTERNAL_STORAGE,
            RECORD_AUDIO
        )
        val permissionDeniedList = ArrayList<String>()

        for (s in permissions) {
            if (ContextCompat.checkSelfPermission(this, s) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(s)
            } else {
                permissionDeniedList.add(s)
            }
        }
        if (permissionDeniedList.isNotEmpty()) {
            val deniedPermissions = permissionDeniedList.toTypedArray()
            ActivityCompat.requestPermissions(
                this,
                deniedPermissions,
                REQUEST_CODE_PERMISSION_LOCATION
            )
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION leads anywhere. On Android 6 and later a disabled GPS provider
     * brings up a dialog that either closes the screen or opens location settings; otherwise the
     * scan rule is set and the scan begins.
     */
    override fun onPermissionGranted(permission: String) {
        when (permission) {
            ACCESS_FINE_LOCATION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("当前手机扫描蓝牙需要打开定位功能。")
                        .setNegativeButton(
                            "取消"
                        ) { dialog, which -> finish() }
                        .setPositiveButton(
                            "前往设置"
                        ) { dialog, which ->
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS)
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    setScanRule()
                    startScan()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Checks only the GPS provider, so location from the network provider alone counts as off.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // On return from location settings the scan runs only if GPS is now on; otherwise
            // nothing happens until the user searches again.
            REQUEST_CODE_OPEN_GPS -> if (checkGPSIsOpen()) {
                setScanRule()
                startScan()
            }
            else -> {
            }
        }
    }

    /**
     * Limits the scan to devices that advertise the server service UUID when that string is set,
     * and stops scanning after 5000 ms. A malformed UUID string makes UUID.fromString throw; the
     * exception is logged and initScanRule is skipped.
     */
    private fun setScanRule(mac: String = "") {
        try {
            val serviceUuids = BLEConstants.server
            var serviceUuidArray = arrayOf<UUID>()//这个数组内容应该是筛选条件
            if (!TextUtils.isEmpty(serviceUuids)) {
                serviceUuidArray = arrayOf<UUID>(UUID.fromString(serviceUuids))
            }

            var name = ""

            val scanRuleConfig = BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuidArray)      // 只扫描指定的服务的设备，可选
                .setDeviceName(true, name)   // 只扫描指定广播名的设备，可选
                .setDeviceMac(mac)  //mac   设备mac地址,设备唯一标志
                .setAutoConnect(false)      // 连接时的autoConnect参数，可选
                .setScanTimeOut(5000)       // 扫描超时时间，可选
                .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
        } catch (e: Exception) {
            LOG.e(LOG.TAG_Error, "蓝牙扫描过程" + e.message)
        }
    }

    /**
     * Starts a BLE scan with the current rule. Each found device goes to addBle, and the dialog
     * and re-search button follow the start and finish callbacks.
     */
    fun startScan() {
        if (!BleManager.getInstance().isSupportBle()) {
            ToastUtils.showShort("不支持蓝牙")
            return
        }
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        }
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onLeScan(bleDevice: BleDevice?) {
                addBle(bleDevice!!)
            }

            override fun onScanStarted(success: Boolean) {
                setSearchingUI()
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                setSearchFinishUI()
            }

            @SuppressLint("NewApi")
            override fun onScanning(bleDevice: BleDevice) {
            }
        })
    }

    /**
     * Synchronized so that two scan results cannot edit the lists at the same time.
     */
    @Synchronized
    fun addBle(bleDevice: BleDevice) {
        // The scan record is formatted as hex without spaces; devices whose record lacks the
        // marker are ignored.
        val hexString = HexUtil.formatHexString(bleDevice.scanRecord, false)
        LOG.e("搜索", hexString)
        if (hexString.contains("0c791490")) {
            setSearchSomethingUI()
            //按照数据设置左右,拿到左右的标识,0左 其他右
            val side = hexString[hexString.indexOf("0c791490") + 24 + 1]
            // The side flag is the character 25 places after the start of the marker: if the
            // marker starts at index 10, index 35 is read. A 0 puts the device in the left list
            // and anything else in the right. Devices whose name contains Secure are skipped.
            if (bleDevice.name?.contains("Secure") == true) {
                return
            }
            if (TextUtils.equals("0", side.toString())) {
                // A device already listed with the same scan record or the same mac replaces the
                // stored one in place and keeps its selection, instead of being added again.
                for (i in 0 until mDataLeft.size) {
                    if (TextUtils.equals(
                            HexUtil.formatHexString(mDataLeft[i].device.scanRecord, false),
                            HexUtil.formatHexString(bleDevice.scanRecord, false)
                        ) || TextUtils.equals(mDataLeft[i].device.mac, bleDevice.mac)
                    ) {
                        if (!bleDevice.name.contains("Secure")) {
                            mDataLeft[i].device = bleDevice
                            mAdapterLeft!!.notifyDataSetChanged()
                            return
                        }
                    }
                }
                LOG.e("@@@", "left add")
                LOG.e("##############", "左耳 " + hexString)
                mDataLeft.add(EarEquipBean(bleDevice, true))
            } else {
                for (i in 0 until mDataRight.size) {
                    if (TextUtils.equals(
                            HexUtil.formatHexString(mDataRight[i].device.scanRecord, false),
                            HexUtil.formatHexString(bleDevice.scanRecord, false)
                        ) || TextUtils.equals(mDataRight[i].device.mac, bleDevice.mac)
                    ) {
                        if (!bleDevice.name.contains("Secure")) {
                            mDataRight[i].device = bleDevice
                            mAdapterRight!!.notifyDataSetChanged()
                            return
                        }
                    }
                }
                LOG.e("@@@", "right add")
                LOG.e("##############", "右耳 " + hexString)
                mDataRight.add(EarEquipBean(bleDevice, false))
            }
            //自动连接（没有保存的mac，条件不会成立）
            LOG.e("自动连接", "连接：- 当前设备mac:" + bleDevice.mac)
            if (type == TranConstants.TALK_TYPE.QUES) {
                if (!TextUtils.isEmpty("") && TextUtils.equals(
                        "",
                        bleDevice.mac
                    )
                ) {
                    linkLeft = false
                    LOG.e("自动连接", "准备连接" + bleDevice.mac)
                    connect(bleDevice)
                }
            } else {
                if (!TextUtils.isEmpty("") && TextUtils.equals(
                        "",
                        bleDevice.mac
                    )
                ) {
                    linkLeft = true
                    connect(bleDevice)
                } else if (!TextUtils.isEmpty("") && TextUtils.equals(
                        "",
                        bleDevice.mac
                    )
                ) {
                    linkLeft = false
                    connect(bleDevice)
                }
            }
            mAdapterLeft!!.notifyDataSetChanged()
            mAdapterRight!!.notifyDataSetChanged()
        }
    }

    /**
     * Shows the connect dialog on the UI thread. It then connects, or, while another connect waits
     * for its verification write, parks the device in nextConnect; LinkBleWriteCallback connects
     * the parked device when that write succeeds.
     */
    fun connect(bleDevice: BleDevice) {
        runOnUiThread { mWaitLinkDialog?.showWait(this, "正在连接") }
        if (isConnect) {
            nextConnect = bleDevice
            LOG.e("自动连接", "存储设备 " + bleDevice.mac)
        } else {
            LOG.e("自动连接", "正在连接")
            BleManager.getInstance().connect(
                bleDevice,
                if (type == TranConstants.TALK_TYPE.QUES) ConnectGattCallback(this) else com.melvilor.tranheadset.ui.ConnectGattCallback(this)
            )
        }
    }

    /**
     * Holds the activity through a WeakReference so that a pending connect does not keep it alive.
     */
    class ConnectGattCallback(act: SearchNearEquipAct?) : BleGattCallback() {//监听连接和关闭
        var act: WeakReference<SearchNearEquipAct> = WeakReference(act!!)
        override fun onStartConnect() {}

        /**
         * A failed connect dismisses the dialog, then unchecks and disconnects the entry on the UI
         * thread.
         */
        override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
            LOG.e("自动连接", "连接：$exception")
            act.get()!!.runOnUiThread {
                act.get()!!.mWaitLinkDialog.dissmissWait()
                act.get()!!.removeDevice(bleDevice)
            }
        }

        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
            // In question mode the first successful connect only records the device and asks the
            // server to link it; the heartbeat starts only once startReq has been set by that
            // request.
            if (act.get()!!.type == TranConstants.TALK_TYPE.QUES) {//问答模式
                act.get()!!.runOnUiThread { act.get()!!.mWaitLinkDialog.dissmissWait() }
                if (act.get()!!.startReq) {
                    startHeartbeat()
                } else {
                    // The mac is stored under auto_1 whichever side the device is on.
                    SPUtils.getInstance().put("auto_1", bleDevice.mac)
                    //进行绑定验证
                    if (act.get()!!. linkLeft) {
                        act.get()!!.mDeviceLeft = bleDevice
                    } else {
                        act.get()!!.mDeviceRight = bleDevice
                    }
                    act.get()!!.isConnect = false
                    LOG.e("自动连接", "连接：失败 - 当前设备mac:" + bleDevice.mac)
                    val list = ArrayList<String>()
                    list.add(ARequest.getId(bleDevice))
                    act.get()!!.connectLinkReq(list)

                }
            } else {
                // Outside question mode isConnect blocks further connects until the verification
                // write finishes; the device fills the slot chosen by linkLeft, and linkBle sends
                // the id.
                act.get()!!.isConnect = true
                if (act.get()!!.linkLeft) {
                    act.get()!!.mDeviceLeft = bleDevice
                } else {
                    act.get()!!.mDeviceRight = bleDevice
                }
                act.get()!!.linkBle(bleDevice, act.get()!!.linkLeft)
            }
        }

        /**
         * Any disconnect, requested or not, clears isConnect and stops both heartbeat timers.
         */
        override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice,
            gatt: BluetoothGatt,
            status: Int
        ) {
            act.get()!!.isConnect = false
            LOG.e("自动连接", "断开 " + isActiveDisConnected + " " + device.mac)
            try {
                act.get()!!.disposableLeft?.dispose()
                act.get()!!.disposableRight?.dispose()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Replaces the current side's timer with a new one that sends a heartbeat at once and then
         * every 3 seconds. The device and the side are captured when the timer starts, so later
         * changes to linkLeft do not redirect it.
         */
        fun startHeartbeat() {
            LOG.e("*************", "startHeartbeat")
            val bleDevice: BleDevice = if (act.get()!!.linkLeft) act.get()!!.mDeviceLeft!! else act.get()!!.mDeviceRight!!
            val isLeft = act.get()!!.linkLeft
            try {
                if (act.get()!!.linkLeft) {
                    act.get()!!.disposableLeft?.dispose()
                } else {
                    act.get()!!.disposableRight?.dispose()
                }
            } catch (e: Exception) {
            }
            //每3秒向设备发送一次心跳
            val disposable = Observable.interval(0, 3, TimeUnit.SECONDS)
                .subscribe {
                    act.get()!!.sendLinkLifeMsg(bleDevice, isLeft, it)
                }

            if (act.get()!!.linkLeft) {
                act.get()!!.disposableLeft = disposable
            } else {
                act.get()!!.disposableRight = disposable
            }
        }
    }

    /**
     * Receives the result of the verification write sent by linkBle and holds the activity weakly.
     */
    class LinkBleWriteCallback(
        act: SearchNearEquipAct?, val bleDevice: BleDevice,
        val isLeft: Boolean
    ) : BleWriteCallback() {
        var act: WeakReference<SearchNearEquipAct> = WeakReference(act!!)

        override fun onWriteFailure(exception: BleException?) {//失败就断开，不尝试重连
            act.get()!!.removeDevice(bleDevice)
        }

        /**
         * On success every other checked device is removed from its list and disconnected: in
         * question mode in both lists, so only the just-verified device stays selected, otherwise
         * only on the verified device's side, so the other ear stays connected.
         */
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
            act.get()!!.disposableLeft?.dispose()
            act.get()!!.disposableRight?.dispose()
            //断开其他蓝牙
            // Walked from the end, since removing an entry shifts the ones after it.
            val ques = act.get()!!.type == TranConstants.TALK_TYPE.QUES
            for (i in act.get()!!.mDataLeft.indices.reversed()) {
                if ((ques || isLeft) && act.get()!!.mDataLeft[i].isCheck && act.get()!!.mDataLeft[i].device.key != bleDevice.key) {
                    act.get()!!.removeDevice(act.get()!!.mDataLeft[i].device, false)
                }
            }
            for (i in act.get()!!.mDataRight.indices.reversed()) {
                if ((ques || !isLeft) && act.get()!!.mDataRight[i].isCheck && act.get()!!.mDataRight[i].device.key != bleDevice.key) {
                    act.get()!!.removeDevice(act.get()!!.mDataRight[i].device, false)
                }
            }
            //问答模式下只有一个设备
            if (act.get()!!.type == TranConstants.TALK_TYPE.QUES) {
                // In question mode the mac is saved under auto_1 whichever side was verified;
                // otherwise the side decides between auto_1 and auto_2.
                if (isLeft) {
                    act.get()!!.mDeviceLeft = bleDevice
                } else {
                    act.get()!!.mDeviceRight = bleDevice
                }
                SPUtils.getInstance().put("auto_1", bleDevice.mac)
                ToastUtils.showShort("设备已连接")
                act.get()!!.isConnect = false
                // A connect that was queued while this one was in progress is started now, and
                // nextConnect is cleared so it is started only once.
                if (act.get()!!.nextConnect != null) {
                    LOG.e("自动连接", "存储设备1 " + act.get()!!.nextConnect!!.mac)
                    val n = act.get()!!.nextConnect!!
                    act.get()!!.nextConnect = null
                    act.get()!!.connect(n)
                }
            } else {
                // Clearing isConnect lets connect go ahead again for the parked device below.
                act.get()!!.isConnect = false
                if (isLeft) {//左耳
                    act.get()!!.mDeviceLeft = bleDevice
                    SPUtils.getInstance().put("auto_1", bleDevice.mac)
                } else {//右耳
                    act.get()!!.mDeviceRight = bleDevice
                    SPUtils.getInstance().put("auto_2", bleDevice.mac)
                }
                if (act.get()!!.nextConnect != null) {
                    LOG.e("自动连接", "存储设备2 " + act.get()!!.nextConnect!!.mac)
                    val n = act.get()!!.nextConnect!!
                    act.get()!!.nextConnect = null
                    act.get()!!.connect(n)
                }
            }

        }
    }

    /**
     * Retries the server heartbeat after a failure. time counts attempts, so a chain started at 0
     * runs 0, 1, 2 and 3, and a failure at 3 sets mHeartIsLive to false: four requests in all.
     */
    class HeartReqCallback(
        act: SearchNearEquipAct?,
        val code: String,
        val id: ArrayList<String>,
        val time: String
    ) : Callback<AReqBean> {
        var act: WeakReference<SearchNearEquipAct> = WeakReference(act)
        override fun onFailure(call: Call<AReqBean>, t: Throwable) {
            if (time.toInt() < 3) {
                act.get()!!.heartReq(code, id, (time.toInt() + 1).toString())
            } else {
                BaseApplication.mHeartIsLive = false
            }
            LOG.e(LOG.TAG_Heart, "skt心跳失败" + t.message)
        }

        /**
         * Any response, error status included, sets mHeartIsLive from its HTTP success, so one
         * good reply marks the heartbeat live again.
         */
        override fun onResponse(call: Call<AReqBean>, response: Response<AReqBean>) {
            BaseApplication.mHeartIsLive = response.isSuccessful
            LOG.e(LOG.TAG_Heart, "skt心跳成功" + response.message())
        }

    }
}
