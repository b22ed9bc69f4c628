/*
 * Runs a firmware upgrade over Bluetooth Low Energy. Scanning lists devices whose scan record
 * contains a fixed hex marker, and tapping an entry connects to it while disconnecting any other.
 * onReplay reads a file from external storage into 32-byte chunks, groups them sixteen to a block,
 * checks the file and sets step2. onCheck writes a size header to one characteristic, and a reply
 * beginning with four zero bytes sets step3. onStart needs both flags, then streams the blocks to
 * a second characteristic, sending the next block each time the device notifies a progress code.
 */
package com.melvilor.tranheadset.ui

import android.Manifest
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
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.dialog.WaitDialog
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.adapter.SearchNearEquipAdapter
import com.melvilor.tranheadset.bean.EarEquipBean
import com.melvilor.tranheadset.ble.BLEConstants
import com.melvilor.tranheadset.weigth.ValueUtils
import kotlinx.android.synthetic.main.act_ai_up.*

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

//OTA升级
class AiUpAct : BaseAct() {
    /**
     * Set only in onConnectSuccess. onCheck refuses to run while it is null, and every header and
     * chunk write targets it.
     */
    var mDevice: BleDevice? = null//连接的耳机

    /**
     * True only after onReplay's onStop accepts the file. onStart refuses to begin without it.
     */
    var step2 = false
    /**
     * Set by a check reply that begins with zero bytes. It is cleared on disconnect and again when
     * onStart begins, so each upgrade needs a fresh onCheck.
     */
    var step3 = false
    /**
     * Byte length of the upgrade file, taken from File.length, which gives 0 for a missing file.
     * It feeds both the validity test and the onCheck header.
     */
    var mFileSize = 0L
    /**
     * The recycler must be set up before the listener line, because mAdapter is created there.
     * Every item-child click passes true as isLeft. The receiver is registered before the
     * Bluetooth check, so it is in place even when the method returns early to turn the radio on.
     */
    override fun initBeforeLayout() {
        initRecyclerView()
        mAdapter?.onItemChildClickListener =
                BaseQuickAdapter.OnItemChildClickListener { adapter, view, position -> onItemClick(true, position) }

        //蓝牙
        initBle()

        //蓝牙广播
        registerBoradcastReceiver(this)
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙")
            return
        }
    }

    /**
     * The three wait dialogs are created lazily on first use. Separate instances let the search,
     * connect and disconnect waits be shown and dismissed independently.
     */
    val mWaitSearchDialog: WaitDialog by lazy {
        WaitDialog(this)
    }
    val mWaitLinkDialog: WaitDialog by lazy {
        WaitDialog(this)
    }
    val mWaitCloesDialog: WaitDialog by lazy {
        WaitDialog(this)
    }

    //接口回调
    interface EventFile {
        /**
         * Called once per chunk, in file order.
         */
        fun onRead(data: ByteArray)
        /**
         * Called exactly once per PlayRecord run: at end of file, or after a read error.
         */
        fun onStop()
    }

    //读取文件
    fun PlayRecord(event: EventFile?) {
        val file = File(Environment.getExternalStorageDirectory().path + File.separator + "debussy.bin")
        mFileSize = file.length()

        var openFile: RandomAccessFile? = null
        try {
            openFile = RandomAccessFile(file, "r")
            // Each full read yields 32 bytes. A 1000-byte file gives 31 chunks of 32 bytes and one
            // final chunk of 8, so 32 chunks in all.
            var buff = ByteArray(32)
            while (true) {
                val readSize = openFile.read(buff)
                //读取结束返回-1
                if (readSize == -1) {
                    // onStop fires on end of file, and also after an IOException, with whatever
                    // was read by then in mTempData.
                    event!!.onStop()
                    return
                }
                //最后一段确定长度去分包
                val trueBuff = buff.copyOfRange(0, readSize)
                event!!.onRead(trueBuff)

                buff = ByteArray(32)

            }

        } catch (e: IOException) {
            e.printStackTrace()
            event!!.onStop()
        } finally {
            // Runs after both the end-of-file return and the exception path, so the file is closed
            // before onReplay's caller continues.
            openFile?.close()
        }
    }

    //搜索设备
    fun onSearch(v: View) {
        // Scanning starts only through the permission check, which requires Bluetooth to be on and
        // location permission to be granted.
        checkPermissions()
    }

    /**
     * All teardown steps share one try block. An exception in any step silently skips the
     * remaining steps, but super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(stateChangeReceiver)
            BleManager.getInstance().cancelScan()
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Set to the tapped position when a connection is started.
     */
    var linkPos = 0//设备序号
    var mAdapter: SearchNearEquipAdapter? = null
    var mData = ArrayList<EarEquipBean>()
    /**
     * Block list indexed by mProgress. Each inner list holds up to 16 chunks, so at most 512
     * bytes.
     */
    var mAiData = ArrayList<ArrayList<ByteArray>>()
    var mTempData = ArrayList<ByteArray>()//临时数据，压缩存储到mAiData
    /**
     * Tapping a checked entry disconnects it but keeps the row, unchecked, and shows the closing
     * dialog. Tapping an unchecked entry starts a connection to it and disconnects any other
     * checked entry.
     */
    fun onItemClick(isLeft: Boolean, pos: Int) {
        // 检测刷新
        if (mData[pos].isCheck) {//关闭耳机
            mData[pos].isCheck = false
            val device = mData[pos].device
            removeDevice(device)
            showCloesDialog()
        } else {//打开耳机
            val size = mData.size
            for (i in 0 until size) {
                if (pos == i) {
                    linkPos = pos
                    // 开启
                    val device = mData[pos].device
                    connect(device)
                } else {
                    // 关闭设备
                    if (mData[i].isCheck) {
                        val device = mData[i].device
                        removeDevice(device)
                    }

                    mData[i].isCheck = false
                }
            }


            // 关闭设备
            val size1 = mData.size
            // This second pass unchecks every row, including the one just tapped. That row becomes
            // checked again only when onConnectSuccess marks it.
            for (i in 0 until size1) {
                if (mData[i].isCheck) {
                    val device = mData[i].device
                    removeDevice(device)
                }
                mData[i].isCheck = false
            }
        }
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * When Bluetooth is turning off or is off, the list is emptied. Later removeDevice and
     * onConnectSuccess calls then find no matching row. A missing state extra defaults to 0, which
     * matches neither case.
     */
    private val stateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                when (blueState) {
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                        ToastUtils.showShort("蓝牙已断开")
                        mData.clear()
                        mAdapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * 蓝牙广播
     */
    private fun registerBoradcastReceiver(context: Context) {
        val stateChangeFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Unregistered in onDestroy.
        context.registerReceiver(stateChangeReceiver, stateChangeFilter)
    }

    /**
     * Must run before any other BleManager call in this screen, which is why initBeforeLayout
     * calls it before isBlueEnable. It allows 10 reconnects 5000 ms apart, a 20-second connect
     * timeout and a 10-second operation timeout.
     */
    fun initBle() {
        BleManager.getInstance().init(application)
        BleManager.getInstance()
                .enableLog(true)//日志开关
                .setReConnectCount(10, 5000)
                .setConnectOverTime((20000).toLong())
                .operateTimeout = 10 * 1000
    }

    private fun initRecyclerView() {
        mRecycler.setHasFixedSize(true)
        // The adapter shares the mData list itself, so each change followed by
        // notifyDataSetChanged is shown.
        mAdapter = SearchNearEquipAdapter(mData)
        mRecycler.layoutManager = LinearLayoutManager(this)
        mRecycler.adapter = mAdapter
    }


    private val REQUEST_CODE_OPEN_GPS = 1
    private val REQUEST_CODE_PERMISSION_LOCATION = 2
    /**
     * With Bluetooth off, it asks the system to enable it and returns, so the user must tap search
     * again. The location permission goes straight to onPermissionGranted when already held;
     * otherwise it is requested.
     */
    private fun checkPermissions() {
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        }

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (!bluetoothAdapter.isEnabled) {
            return
        }

        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val deniedPermissions = ArrayList<String>()
        for (permission in permissions) {
            val ret = ContextCompat.checkSelfPermission(this, permission)
            if (ret == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }

        if (!deniedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    deniedPermissions
                            .toTypedArray(),
                    REQUEST_CODE_PERMISSION_LOCATION
            )
        }
    }

    override fun onPermissionGranted(permission: String) {
        when (permission) {
            // On API 23 and above with the GPS provider off, a non-cancellable dialog appears.
            // Cancel finishes the activity, and the other button opens location settings, whose
            // return is handled in onActivityResult.
            Manifest.permission.ACCESS_FINE_LOCATION -> if (Build.VERSION.SDK_INT >= 23 && !checkGPSIsOpen()) {
                AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("当前手机扫描蓝牙需要打开定位功能。")
                        .setNegativeButton(
                                "取消"
                        ) { dialog, which -> finish() }
                        .setPositiveButton(
                                "前往设置"
                        ) { dialog, which ->
                            val intent = Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
                            )
                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS)
                        }
                        .setCancelable(false)
                        .show()
            } else {
                setScanRule()
                startScan()
            }
        }
    }

    /**
     * Only the GPS provider is tested, so network-only location counts as off.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Scanning starts only if GPS is now on. Otherwise nothing happens until the user
            // searches again.
            REQUEST_CODE_OPEN_GPS -> if (checkGPSIsOpen()) {
                setScanRule()
                startScan()
            }
        }
    }

    /**
     * An empty service string yields an empty UUID filter array. Any exception, such as
     * UUID.fromString rejecting a malformed string, is logged, and initScanRule is then not
     * called. Each scan times out after 5000 ms.
     */
    private fun setScanRule(macSet: String = "") {
        try {
            val serviceUuids: Array<UUID?>
            val serviceUuid = BLEConstants.server
            serviceUuids = if (TextUtils.isEmpty(serviceUuid)) {
                arrayOfNulls(0)
            } else {
                arrayOf(UUID.fromString(serviceUuid))
            }

            val scanRuleConfig = BleScanRuleConfig.Builder()
                    .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备，可选
                    .setDeviceName(true, "")   // 只扫描指定广播名的设备，可选
                    .setDeviceMac(macSet)                  // 只扫描指定mac的设备，可选
                    .setAutoConnect(false)      // 连接时的autoConnect参数，可选
                    .setScanTimeOut(5000)              // 扫描超时时间，可选
                    .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
        } catch (e: Exception) {
            LOG.e(LOG.TAG_Error, "蓝牙扫描过程AI:" + e.message)
        }
    }

    /**
     * Also called from onConnectFail to scan again. onScanStarted shows the search dialog, each
     * onLeScan result goes to addBle, and onScanFinished dismisses the dialog.
     */
    private fun startScan() {
        if (!BleManager.getInstance().isSupportBle()) {
            ToastUtils.showShort("不支持蓝牙")
            return
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        }
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                setSearchFinishUI()
            }

            override fun onScanStarted(success: Boolean) {
                setSearchingUI()
            }

            override fun onLeScan(bleDevice: BleDevice?) {
                addBle(bleDevice!!)
            }

            @SuppressLint("NewApi")
            override fun onScanning(bleDevice: BleDevice) {


            }
        })
    }


    fun setSearchingUI() {
        mWaitSearchDialog.showWait(this)
    }

    fun setSearchFinishUI() {
        mWaitSearchDialog.dissmissWait()
    }

    /**
     * Dismisses the same dialog as a finished search, so the wait ends as soon as the first
     * matching device appears.
     */
    fun setSearchSomethingUI() {
        mWaitSearchDialog.dissmissWait()
    }

    /**
     * Synchronized on the activity instance. Only scan records containing the literal marker are
     * kept, and names containing "Secure" are skipped. A result whose scan record hex or name
     * matches an existing row replaces that row's device in place and keeps its checked state. Two
     * distinct devices with the same name therefore share one row, showing whichever was seen
     * last.
     */
    @Synchronized
    fun addBle(bleDevice: BleDevice) {
        val record = HexUtil.formatHexString(bleDevice.scanRecord, false)
        //信号值0c791490a91c522c

        if (record.contains("0c791490a91c522c")) {
            setSearchSomethingUI()
            val key = "0c791490a91c522c"
            val startIndex = record.indexOf(key) + 24 + 1
            val what = record[startIndex]
            val name = bleDevice.name
            if (name?.contains("Secure") == true) {
                return
            }

            val size = mData.size
            //循环已以搜索列表
            for (i in 0 until size) {
                //判断是否搜索到的ble信号值scanreauest是否已存在
                if (TextUtils.equals(
                                HexUtil.formatHexString(
                                        mData[i].device.scanRecord,
                                        false
                                ), HexUtil.formatHexString(bleDevice.scanRecord, false)
                        )
                        //判断是否搜索到的ble名称是否已存在
                        || TextUtils.equals(mData[i].device.name, bleDevice.name)
                ) {
                    mData[i].device = bleDevice
                    mAdapter!!.notifyDataSetChanged()
                    return
                }
            }
            // New entries are added unchecked; the second argument is isLeft.
            mData.add(EarEquipBean(bleDevice, true))
            mAdapter!!.notifyDataSetChanged()
            mAdapter!!.notifyDataSetChanged()
        }

    }


    /**
     * The wait dialog is posted through runOnUiThread. On a timeout, recognised by exact
     * comparison with the library's description text, the row is removed from the list. Other
     * failures keep the row. Both cases restart scanning.
     */
    private fun connect(bleDevice: BleDevice) {
        runOnUiThread(Runnable {
            mWaitLinkDialog.showWait(this@AiUpAct, "正在连接")
        })
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {

                mWaitLinkDialog.dissmissWait()
                if (TextUtils.equals(exception.description, "Timeout Exception Occurred!")) {
                    ToastUtils.showShort("连接超时")
                    removeDevice(bleDevice, false)
                } else {
                    ToastUtils.showShort("连接失败")
                }
                startScan()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                // Requests the high connection priority so the chunked transfer runs over a
                // shorter connection interval.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                setSearchFinishUI()
                setSearchSomethingUI()
                mDevice = bleDevice//连接耳机
                // The connected device's own entry is marked checked, even if the list was cleared
                // or reordered in the meantime.
                mData.firstOrNull { it.device.key == bleDevice.key }?.isCheck = true
                mAdapter!!.notifyDataSetChanged()
                mWaitLinkDialog.dissmissWait()
                mTvBleMsg.text = "连接成功"
            }

            override fun onStartConnect() {
            }

            // step3 is cleared so onStart cannot run until a new check succeeds. After a
            // disconnect the app started itself, the row stays but is unchecked. After any other
            // disconnect, the row is removed and the closing dialog is shown.
            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                mTvBleMsg.text = "连接失败"
                step3 = false

                val record = HexUtil.formatHexString(bleDevice.scanRecord, false)
                val key = "0c791490a91c522c"
                val startIndex = record.indexOf(key) + 24 + 1
                val what = record[startIndex]
                //手动关闭蓝牙回调

                if (isActiveDisConnected) {
                    removeDevice(bleDevice, true)
                } else {
                    removeDevice(bleDevice, false)
                }
            }
        })
    }

    /**
     * The closing dialog dismisses itself 1000 ms later through a Handler bound to the calling
     * thread's looper, so the method needs a thread with a looper.
     */
    fun showCloesDialog() {
        if (mWaitSearchDialog != null) {
            mWaitSearchDialog.dissmissWait()
        }
        if (mWaitCloesDialog != null) {
            mWaitCloesDialog.showWait(this, "正在断开")
        }
        Handler().postDelayed(
                object : Runnable {
                    override fun run() {
                        // 取消显示
                        if (mWaitCloesDialog != null) {
                            mWaitCloesDialog.dissmissWait()
                        }
                    }
                },
                1000
        )
    }

    /**
     * Matches rows by device key and acts only on the first match, then returns. The loop bound is
     * captured up front, but a removal is always followed by the return, so the shortened list is
     * never indexed further. Exceptions are swallowed. The device is disconnected only if the
     * library reports it connected.
     */
    fun removeDevice(bleDevice: BleDevice, isLink: Boolean = true) {
        try {
            val size = mData.size
            var i = 0
            while (i < size) {
                if (bleDevice.key == mData[i].device.key) {
                    if (isLink) {
                        mData[i].isCheck = false
                    } else {
                        mData.removeAt(i)
                        mAdapter!!.notifyDataSetChanged()
                        showCloesDialog()
                    }
                    if (BleManager.getInstance().isConnected(bleDevice)) {
                        BleManager.getInstance().disconnect(bleDevice)
                    }
                    return
                }
                i++
            }
        } catch (e: Exception) {

        }
    }

    override fun setLayoutRes(): Int {
        return R.layout.act_ai_up
    }

    /**
     * mProgress is the block index in mAiData, mIndex is the chunk index within that block, and
     * mSendProgress counts chunks sent across all blocks, shown against mTempData.size.
     */
    var mProgress = 0//文件分块
    var mIndex = 0//分包index
    var mSendProgress = 0//总进度



    /**
     * Eight hex digits, meaning bytes 20 to 23 of chunk 256, which are file bytes 8212 to 8215.
     */
    var mVersionFile = ""



    /**
     * Hex digits 8 to 16 of the check reply, meaning bytes 4 to 7.
     */
    var mVersionBle = ""

    /**
     * Both lists are cleared first, so reading the file again does not append to earlier data.
     * Grouping example: 32 chunks give blocks of 16 and 16. 33 chunks give 16, 16 and 1, because
     * index == mTempData.size flushes the final partial block.
     */
    fun onReplay(v: View) {
        mTempData.clear()
        mAiData.clear()
        PlayRecord(object : EventFile {

            override fun onRead(data: ByteArray) {
                // 临时存储 开辟新数组 一并放入
                mTempData.add(data)

            }

            override fun onStop() {
                // 1 分包
                var mtemp = ArrayList<ByteArray>()
                var index = 0
                //分割包
                for (i in mTempData.indices) {

                    mtemp.add(mTempData[i])
                    index++

                    if (index % 16 == 0 || index == mTempData.size) {
                        mAiData.add(mtemp)
                        mtemp = ArrayList()
                    }

                }
                ToastUtils.showShort("数据处理完成")
                mTvFile.text = "文件大小:$mFileSize 512存储：${mAiData.size} 32临时：${mTempData.size}  大小能否整除4：${mFileSize % 4 == 0L}"
                //获取蓝牙版本
                if (mFileSize % 4 == 0L && mTempData.size > 256 && HexUtil.formatHexString(mTempData[256]).length >= 48) {
                    step2 = true
                    mVersionFile = HexUtil.formatHexString(mTempData[256]).substring(40, 48)
                    mTvFile.text = "当前蓝牙版本：$mVersionFile"
                } else {
                    step2 = false
                    ToastUtils.showLong("文件损坏")
                    mTvFile.text = "文件损坏"
                }

            }

        })
    }

    /**
     * Notifications on special_replay are enabled first. The header is written only in
     * onNotifySuccess, so the reply cannot arrive before the subscription. The header is the file
     * size, block count and the chunk size 32, each converted by Int2Bytes_LE and then
     * concatenated.
     */
    fun onCheck(v: View) {
        if (mDevice == null) {
            ToastUtils.showShort("请连接蓝牙")
            return
        }
        mTvBleMsg.text = "检测中"
        val mDataSize = ValueUtils.Int2Bytes_LE(mFileSize)
        // Block count written to the device: the number of 512-byte blocks sent, the last one
        // possibly short, so 1024 bytes reports 2 and 1000 bytes reports 2.
        var mBlockSize = ValueUtils.Int2Bytes_LE((mFileSize + 511) / 512)
        val mChunkSize = ValueUtils.Int2Bytes_LE(32)

        BleManager.getInstance().notify(
                mDevice, BLEConstants.server_AI, BLEConstants.special_replay,
                object : BleNotifyCallback() {
                    override fun onCharacteristicChanged(data: ByteArray?) {

                        // A reply that begins with eight zero hex digits marks the device ready
                        // and carries its version. Any other reply clears step3 and shows the
                        // low-battery message.
                        if (HexUtil.formatHexString(data).substring(0, 8) == "00000000") {
                            step3 = true

                            mVersionBle = HexUtil.formatHexString(data).substring(8, 16)

                            mTvBleMsg.text = "耳机版本：$mVersionBle"
                        } else {
                            step3 = false
                            ToastUtils.showLong("电量低")
                        }


                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        mTvBleMsg.text = "通知失败"
                    }

                    override fun onNotifySuccess() {
                        BleManager.getInstance().write(
                                mDevice,
                                BLEConstants.server_AI,
                                BLEConstants.special_replay,
                                (mDataSize + mBlockSize + mChunkSize), object : BleWriteCallback() {
                            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                            }

                            override fun onWriteFailure(exception: BleException?) {
                                mTvBleMsg.text = "写入失败" + exception


                            }

                        })
                    }

                })


    }

    /**
     * step3 is cleared before subscribing, so a second start needs a new check. Once notifications
     * on special_write are enabled, the counters reset and block 0 is sent. Codes 01 and 02 each
     * advance to the next block, 03 and 04 report failure, and all zeros reports success. Any
     * other code is ignored.
     */
    fun onStart(v: View) {
        if (!step2) {
            ToastUtils.showShort("请读取文件")
            return
        }
        if (!step3) {
            ToastUtils.showShort("请重新连接设备")
            return
        } else {
            step3 = false
            BleManager.getInstance().notify(
                    mDevice, BLEConstants.server_AI, BLEConstants.special_write,
                    object : BleNotifyCallback() {
                        override fun onCharacteristicChanged(data: ByteArray?) {

                            when (HexUtil.formatHexString(data)) {
                                "0100000000000000", "0200000000000000" -> {//升级进行中
                                    mIndex = 0
                                    mProgress++
                                    writeFile2Ble()
                                }
                                "0400000000000000" -> {
                                    mTvProgress.text = "升级失败" + TimeUtils.millis2String(System.currentTimeMillis())
                                }
                                "0300000000000000" -> {
                                    mTvProgress.text = "分包写入失败" + TimeUtils.millis2String(System.currentTimeMillis())
                                }
                                "0000000000000000" -> mTvProgress.text = "升级成功" + TimeUtils.millis2String(System.currentTimeMillis())
                            }

                        }

                        override fun onNotifyFailure(exception: BleException?) {
                            mTvBleMsg.text = "通知失败"
                        }

                        override fun onNotifySuccess() {
                            mTvProgress2.text = "开始时间：" + TimeUtils.millis2String(System.currentTimeMillis())

                            mSendProgress = 0
                            mProgress = 0
                            mIndex = 0
                            writeFile2Ble()
                        }

                    })
        }

    }

    fun writeFile2Ble() {
        // Stops the transfer after the last block. With two blocks, the notification after block 1
        // raises mProgress to 2, and nothing more is written.
        if (mProgress < 0 || mProgress >= mAiData.size) {
            return
        }
        val mtemp = mAiData.get(mProgress)
        write(mtemp)
    }

    /**
     * Sends one chunk at a time. The next chunk goes out only from the previous write's success
     * callback once current equals total, so at most one write is pending. A write failure ends
     * the chain without a retry, and the text is updated after the next write has been issued.
     */
    fun write(bytes: ArrayList<ByteArray>) {
        if (mIndex < bytes.size) {
            val send = if (mSendProgress == mTempData.size - 1) bytes[mIndex] else bytes[mIndex]
            BleManager.getInstance().write(
                    mDevice,
                    BLEConstants.server_AI,
                    BLEConstants.special_write,

                    send,
                    false,
                    object : BleWriteCallback() {
                        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                            if (current == total) {
                                mIndex++
                                mSendProgress++
                                write(bytes)
                                mTvProgress.text = "进度：" + mSendProgress + " / " + mTempData.size
                            }
                        }

                        override fun onWriteFailure(exception: BleException?) {
                            mTvProgress.text = "写入失败" + exception
                        }
                    })
        }
    }

}
