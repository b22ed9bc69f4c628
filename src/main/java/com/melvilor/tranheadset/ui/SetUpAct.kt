/*
 * Drives a firmware-update screen: it scans for Bluetooth LE earpieces, lists matching
 * advertisements, connects to one chosen row, and sends a chosen .zip file from external storage
 * to that device through DfuManager. The start-up sequence runs as follows: the two lists are set
 * up, BleManager is configured, a Bluetooth state receiver is registered, and then the Bluetooth
 * check, location permission check and GPS check run, ending in a scan. Scan results go through
 * addBle into mDataBle. A tap on a row connects the device and records it in mDevice. A tap on a
 * zip row starts the upload, and dfuListener feeds progress and the end states back into mData.
 * The flag isUpData, together with the enableBox flag on each row, blocks a new scan or a second
 * upload while one is running.
 */
package com.melvilor.tranheadset.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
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
import android.util.Log
import android.view.View

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.dialog.WaitDialog
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.adapter.SearchNearEquipAdapter
import com.melvilor.tranheadset.adapter.UpDataAdapter
import com.melvilor.tranheadset.bean.BleUpZipBean
import com.melvilor.tranheadset.bean.EarEquipBean
import com.melvilor.tranheadset.ble.BLEConstants
import com.melvilor.tranheadset.dfu.DfuManager

import java.util.UUID

import kotlinx.android.synthetic.main.act_set_up.*

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter

public class SetUpAct : BaseAct() {

    private val REQUEST_CODE_OPEN_GPS: Int = 1
    private val REQUEST_CODE_PERMISSION_LOCATION: Int = 2

    /**
     * Set only through addBleChangeUI: on a successful connection it holds that device, and it is
     * cleared on disconnects and when a DFU ends; startDfu refuses to run while it is null.
     */
    var mDevice: BleDevice? = null
    /**
     * True from the moment an upload is requested until repalyZipData re-enables the rows; the
     * re-scan button and the zip rows check it.
     */
    var isUpData = false
    var mAdapterBle: SearchNearEquipAdapter? = null
    var mAdapter: UpDataAdapter? = null
    /**
     * Holds the device whose disconnect reported status 8; the DFU disconnect and completion
     * callbacks use it to uncheck that device's row.
     */
    var tempDelete: BleDevice? = null
    var linkPos = 0
    var linkLeft = true
    var mDfuManager = DfuManager()
    /**
     * Scanned earpiece rows shown in mRecyclerBle; addBle fills it, removeDevice drops rows from
     * it, and it is cleared when Bluetooth turns off.
     */
    var mDataBle: ArrayList<EarEquipBean> = ArrayList()
    /**
     * Zip files shown in mRecyclerZip; it is rebuilt from scratch on each getFile4Doc call.
     */
    var mData: ArrayList<BleUpZipBean> = ArrayList()
    /**
     * Index into mData of the file being installed, or -1 when none; repalyZipData and
     * progressZipData index mData with it, so it must be set before either one runs.
     */
    var mSelZipIndex = -1

    companion object {
        fun instance(context: Context) {
            context.startActivity(Intent(context, SearchNearEquipAct::class.java))
        }
    }

    /**
     * Three wait dialogs, each created on first use; the search and disconnect messages both go
     * through mWaitSearchDialog.
     */
    val mWaitSearchDialog: WaitDialog by lazy {
        WaitDialog(this@SetUpAct)
    }
    val mWaitLinkDialog: WaitDialog by lazy {
        WaitDialog(this@SetUpAct)
    }

    val mWaitCloesDialog: WaitDialog by lazy {
        WaitDialog(this@SetUpAct)
    }

    /**
     * Lists only the top level of the external storage root, with no recursion, and keeps every
     * file whose name contains ".zip" anywhere, so a file named "a.zip.bak" also matches. The
     * toast reports the count, e.g. 2 for two matching files.
     */
    fun getFile4Doc() {
        try {
            val file = Environment.getExternalStorageDirectory()
            val list = FileUtils.listFilesInDir(file.absolutePath)
            // The list is cleared before the loop, so an exception thrown during the loop leaves
            // only the files added so far; the error is only logged.
            mData.clear()
            var staticCount = 0
            for (i in 0 until list.size) {
                Log.e("###", list[i].name)
                if (list[i].name.contains(".zip")) {
                    staticCount++
                    mData.add(BleUpZipBean().also { it.file = list[i] })
                }
            }
            notifyFileData()
            ToastUtils.showShort("已导入:" + staticCount)
        } catch (e: Exception) {
            Log.e("###error###", e.message)
        }
    }

    /**
     * Keeps mDevice and the header text in step: null clears the upload target and shows the
     * placeholder text, and a device shows its name.
     */
    fun addBleChangeUI(device: BleDevice?) {
        if (device == null) {
            mDevice = null
            mTvBleAdd.text = "待添加蓝牙设备"
        } else {
            mDevice = device
            mTvBleAdd.text = device.name
        }
    }

    /**
     * enable=false marks an upload as running (isUpData=true) and sets the flag on every scanned
     * row to false; true reverses both, then the list is redrawn.
     */
    fun enableBox(enable: Boolean) {
        isUpData = !enable
        for (i in 0 until mDataBle.size) {
            mDataBle[i].enableBox = enable
        }
        notifyBleData()
    }

    /**
     * Needs initRecyclerView to have run, since the adapter is dereferenced with !!; the
     * empty-state text is shown only when no rows exist.
     */
    fun notifyBleData() {
        mAdapterBle!!.notifyDataSetChanged()
        if (mDataBle.size == 0) {
            mTvBleEmpty.visibility = View.VISIBLE
        } else {
            mTvBleEmpty.visibility = View.GONE
        }
    }

    /**
     * Same as notifyBleData, but for the zip list and its empty-state text.
     */
    fun notifyFileData() {
        mAdapter!!.notifyDataSetChanged()
        if (mData.size == 0) {
            mTvFileEmpty.visibility = View.VISIBLE
        } else {
            mTvFileEmpty.visibility = View.GONE
        }
    }

    /**
     * Resets the selected zip row to not started with progress -1, clears the selection,
     * re-enables the rows (which also sets isUpData false) and closes the DFU manager with the
     * same listener. It is called for every end of an upload: success, abort, error, disconnect,
     * or a failure to start.
     */
    fun repalyZipData() {
        mData[mSelZipIndex].process = -1
        mData[mSelZipIndex].start = false
        notifyFileData()
        mSelZipIndex = -1
        enableBox(true)
        mDfuManager.close(this, dfuListener)
    }

    /**
     * Called on every progress event, for example percent 37 sets process=37 on the selected row;
     * the rows are disabled again each time, so isUpData stays true during the transfer.
     */
    fun progressZipData(progress: Int) {
        enableBox(false)
        mData[mSelZipIndex].process = progress
        mData[mSelZipIndex].start = true
        notifyFileData()
    }

    /**
     * Only the disconnect, completion, abort, error and progress events change state; the
     * remaining callbacks only log.
     */
    var dfuListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String?) {
            LogUtils.e("onDeviceConnecting", deviceAddress)
        }

        override fun onDfuProcessStarting(deviceAddress: String?) {
            LogUtils.e("onDfuProcessStarting", deviceAddress)
        }

        override fun onEnablingDfuMode(deviceAddress: String?) {
            LogUtils.e("onEnablingDfuMode", deviceAddress)
        }

        override fun onFirmwareValidating(deviceAddress: String?) {
            LogUtils.e("onFirmwareValidating", deviceAddress)
        }

        // A disconnect during DFU and a completed DFU take the same steps: reset the zip row,
        // uncheck the row remembered in tempDelete, clear the target device, and re-run the
        // Bluetooth, permission and scan sequence.
        override fun onDeviceDisconnecting(deviceAddress: String?) {
            ToastUtils.showShort("设备断开")
            repalyZipData()
            if (tempDelete != null)
                removeDevice(tempDelete!!, true)
            addBleChangeUI(null)
            checkPermissions()
        }

        override fun onDfuCompleted(deviceAddress: String?) {
            ToastUtils.showShort("完成")
            repalyZipData()
            if (tempDelete != null)
                removeDevice(tempDelete!!, true)
            addBleChangeUI(null)
            checkPermissions()
        }

        // Abort and error only reset the zip row; the device row and mDevice stay as they are.
        override fun onDfuAborted(deviceAddress: String?) {
            ToastUtils.showShort("中止:" + deviceAddress)
            repalyZipData()
        }

        override fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            LogUtils.e("onProgressChanged", deviceAddress, percent.toString())
            progressZipData(percent)
        }

        override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
            ToastUtils.showShort(message)
            LogUtils.e("DFU错误：" + message)
            repalyZipData()
        }

    }

    fun startDfu(filePath: String) {
        if (mDevice == null) {
            ToastUtils.showShort("请选择升级设备")
            repalyZipData()
            return
        }
        // isUpData is set before upload; a thrown exception resets the row and the list as a DFU
        // error does.
        isUpData = true
        // mDevice was checked just above, so the !! cannot throw here.
        val device: BluetoothDevice = mDevice!!.getDevice()
        try {
            mDfuManager.upload(this@SetUpAct, device, filePath, dfuListener)
        } catch (e: Exception) {
            LOG.e("错误", e.toString())
            repalyZipData()
        }
    }

    /**
     * initRecyclerView must run before the two listeners are attached: before it the adapters are
     * null, and the ?. calls would skip the listeners with no error.
     */
    override fun initBeforeLayout() {
        setTitleMsg("固件升级")
        showBack(View.OnClickListener {
            finish()
        })
        // The re-scan button restarts the full check sequence, not just the scan, and it does
        // nothing except a toast while an upload is running.
        setSubTitleMsg("重新搜索", View.OnClickListener {
            if (!isUpData)
                checkPermissions()
            else
                ToastUtils.showShort("正在升级")
        }, R.drawable.press_search)
        initRecyclerView()
        mAdapterBle?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            // A device row tap is always treated as a left-ear tap, so onItemClick gets
            // isLeft=true whatever the row.
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
                onItemClick(true, i)
            }
        })
        mAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
                // The zip list is disabled before startDfu is called, and mSelZipIndex is set
                // first, because startDfu may call repalyZipData at once, which reads that index.
                if (!isUpData) {
                    enableBox(false)
                    mSelZipIndex = i
                    try {
                        mData[i].start = (true)
                        notifyFileData()
                        // A row with no file makes !! throw; the catch below only logs it.
                        val path = mData[i].file?.absolutePath!!
                        startDfu(path)
                        ToastUtils.showShort("开始安装")
                    } catch (e: Exception) {
                        LogUtils.e("###", e.message)
                    }
                } else
                    ToastUtils.showShort("正在升级")
            }
        })
        initBle()
        registerBoradcastReceiver(this)
        checkPermissions()
        // Files are loaded now when Bluetooth is already on; when it is being enabled they are
        // loaded once it is on.
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙")
        } else {
            getFile4Doc()
        }
    }

    fun initBle() {
        // Reconnects up to 10 times at 5000 ms intervals, gives up a connection attempt after
        // 20000 ms, and times out other operations after 10000 ms.
        BleManager.getInstance().init(application)
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(10, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(10000)
    }


    /**
     * Tapping a checked row unchecks it and disconnects it, keeping the row, since removeDevice
     * defaults to isLink=true. Tapping an unchecked row starts a connection to it and disconnects
     * and unchecks every other checked row. The tapped row is marked checked only later, in
     * onConnectSuccess.
     */
    fun onItemClick(isLeft: Boolean, pos: Int) {
        if (mDataBle[pos].isCheck) {
            mDataBle[pos].isCheck = (false)
            removeDevice(mDataBle[pos].device)
            showCloesDialog()
        } else {
            for (i in 0 until mDataBle.size) {
                if (pos == i) {
                    linkPos = pos
                    linkLeft = isLeft
                    connect(mDataBle[pos].device)
                } else {
                    if (mDataBle[i].isCheck) {
                        removeDevice(mDataBle[i].device)
                    }
                    mDataBle[i].isCheck = false
                }
            }
        }
        notifyBleData()
    }


    @Override
    override fun setLayoutRes(): Int {
        return R.layout.act_set_up
    }

    private fun initRecyclerView() {
        mRecyclerBle.setHasFixedSize(true)
        mAdapterBle = SearchNearEquipAdapter(mDataBle)
        mRecyclerBle.layoutManager = LinearLayoutManager(this)
        mRecyclerBle.adapter = mAdapterBle

        mRecyclerZip.setHasFixedSize(true)
        mAdapter = UpDataAdapter(mData)
        mRecyclerZip.layoutManager = LinearLayoutManager(this)
        mRecyclerZip.adapter = mAdapter
    }

    /**
     * Each teardown step sits in one try with an empty catch, so a failure such as an already
     * unregistered receiver skips the remaining BLE calls but super.onDestroy still runs.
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
     * Returns true as soon as any row is checked; an empty list gives false.
     */
    fun checkEnableTalk(): Boolean {
        for (i in 0 until mDataBle.size) {
            if (mDataBle[i].isCheck) {
                return true
            }
        }
        return false
    }

    /**
     * Returns early in two cases: when Bluetooth is off (it asks to turn it on) and when the
     * default adapter still reports it disabled. Only fine location is checked. If it is granted,
     * onPermissionGranted goes on to the GPS check and the scan; if it is denied, the request is
     * sent with REQUEST_CODE_PERMISSION_LOCATION.
     */
    private fun checkPermissions() {
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            ToastUtils.showShort("正在开启蓝牙请稍后再试")
            return
        } else {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (!adapter.isEnabled) {
                return
            }
        }
        val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionDeniedList = ArrayList<String>()
        for (permission in permissions) {
            val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission)
            } else {
                permissionDeniedList.add(permission)
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            val deniedPermissions = permissionDeniedList.toTypedArray()
            ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION)
        }
    }

    /**
     * On Android M and later with the GPS provider off, a non-cancelable dialog appears. Cancel
     * closes the screen; the settings button waits for onActivityResult with
     * REQUEST_CODE_OPEN_GPS. Otherwise the scan rule is set and the scan starts right away.
     */
    override fun onPermissionGranted(permission: String) {
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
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

    private fun checkGPSIsOpen(): Boolean {
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * After returning from location settings, the scan starts only if the GPS provider is now on;
     * if it is still off, nothing happens until the user taps re-scan.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                setScanRule()
                startScan()
            }
        }
    }

    /**
     * An empty BLEConstants.server gives an empty UUID array. A malformed one makes
     * UUID.fromString throw, which is only logged, so the previous scan rule stays in force. The
     * scan stops after 5000 ms.
     */
    private fun setScanRule(macSet: String = "") {
        try {
            var serviceStr = BLEConstants.server
            var serviceUuids: Array<UUID>? = emptyArray()

            if (!TextUtils.isEmpty(serviceStr)) {
                serviceUuids = arrayOf(UUID.fromString(serviceStr))
            }


            val scanRuleConfig = BleScanRuleConfig.Builder()
                    .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备，可选
                    .setDeviceName(true, "")
                    .setDeviceMac(macSet)
                    .setAutoConnect(false) // 连接时的autoConnect参数，可选
                    .setScanTimeOut(5000)              // 扫描超时时间，可选
                    .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
        } catch (e: Exception) {
            LogUtils.e("蓝牙扫描过程", e.message)
        }
    }

    /**
     * Scan events drive the screen: the start shows the searching dialog, each result goes to
     * addBle, and the end restores the re-scan button.
     */
    private fun startScan() {
        if (!BleManager.getInstance().isSupportBle()) {
            ToastUtils.showShort("不支持蓝牙")
            return
        } else if (!BleManager.getInstance().isBlueEnable()) {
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

    /**
     * Synchronized because it mutates mDataBle from scan callbacks; the hex string is lowercase
     * with no separators, so the contains checks below compare lowercase text.
     */
    @Synchronized
    fun addBle(bleDevice: BleDevice) {
        val code: String = HexUtil.formatHexString(bleDevice.getScanRecord(), false)
        // Only advertisements whose scan record, as lowercase hex without separators, contains
        // this marker are split into left and right ears; records carrying "59fe" or "fe59" are
        // added as left entries with no duplicate check.
        if (code.contains("0c791490a91c522c")) {
            // The marker character sits 25 characters past the start of the marker, e.g. marker at
            // index 10 gives index 35, which is 9 characters past the marker's 16-character end.
            setSearchSomethingUI()
            // 标记后的这一位区分左耳("0")和右耳
            val messImg = code[code.indexOf("0c791490a91c522c") + 24 + 1]
            // Devices whose name contains "Secure" are only logged; the method returns before
            // notifyBleData, so the list is not redrawn for them.
            if (bleDevice.name?.contains("Secure") == true) {
                LogUtils.e("搜索到设备：" + bleDevice.name + " " + messImg.toString())
                return
            } else if (TextUtils.equals("0", messImg.toString())) {
                for (i in 0 until mDataBle.size)
                    // A row counts as the same device when its scan record is identical or its
                    // name is equal; the row then takes the newer BleDevice and keeps its check
                    // state.
                    if (TextUtils.equals(HexUtil.formatHexString(mDataBle[i].device.getScanRecord(), false), HexUtil.formatHexString(bleDevice.getScanRecord(), false))
                            || TextUtils.equals(mDataBle[i].device.name, bleDevice.name)) {
                        LogUtils.e("设备已添加-左耳")
                        mDataBle[i].device = (bleDevice)
                        notifyBleData()
                        return
                    }
                LogUtils.e("匹配到的蓝牙设备 scanRecode", HexUtil.formatHexString(bleDevice.getScanRecord(), true))
                mDataBle.add(EarEquipBean(bleDevice, true))
            } else {
                for (i in 0 until mDataBle.size)
                    if (TextUtils.equals(HexUtil.formatHexString(mDataBle[i].device.getScanRecord(), false), HexUtil.formatHexString(bleDevice.getScanRecord(), false))
                            || TextUtils.equals(mDataBle[i].device.name, bleDevice.name)) {
                        if (bleDevice.name?.contains("Secure") != true) {
                            LogUtils.e("设备已添加-右耳")
                            mDataBle[i].device = (bleDevice)
                            notifyBleData()
                            return
                        }
                    }
                LogUtils.e("匹配到的蓝牙设备 scanRecode", HexUtil.formatHexString(bleDevice.getScanRecord(), true))
                mDataBle.add(EarEquipBean(bleDevice, false))
            }

        } else if (code.contains("59fe") || code.contains("fe59")) {
            LogUtils.e("搜索到设备：" + bleDevice.name + " \n " + code)
            mDataBle.add(EarEquipBean(bleDevice, true))
        }
        // Reached for any other record too, so the list is redrawn even when nothing was added.
        notifyBleData()
    }

    /**
     * The wait dialog is posted to the UI thread, and the connection request is then made through
     * BleManager.
     */
    private fun connect(bleDevice: BleDevice) {
        runOnUiThread(Runnable {
            mWaitLinkDialog.showWait(this, "正在连接")
        })
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                LogUtils.e("####################", "开始连接")
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                LogUtils.e("####################", "开始连接 失败")
                LogUtils.e("蓝牙连接失败" + exception.code, exception.description)
                mWaitLinkDialog.dissmissWait()
                // Only a description exactly equal to this text counts as a timeout; that row is
                // removed (isLink=false) rather than just unchecked. Every failure ends with a
                // fresh scan.
                if (TextUtils.equals(exception.description, "Timeout Exception Occurred!")) {
                    ToastUtils.showShort("连接超时")
                    removeDevice(bleDevice, false)
                } else {
                    ToastUtils.showShort("连接失败")
                }
                startScan()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                LogUtils.e("####################", "开始连接 成功")
                mWaitLinkDialog.dissmissWait()
                addBleChangeUI(bleDevice)
                // The connected device's own row is marked, even if the list changed meanwhile.
                mDataBle.firstOrNull { it.device.key == bleDevice.key }?.isCheck = (true)
                notifyBleData()
            }

            // The ear side computed here is used only in the log. For any status other than 8, an
            // active disconnect only unchecks the row, a passive one removes it, and the upload
            // target is cleared. For status 8, the row stays and the device is held in tempDelete.
            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                val code: String = HexUtil.formatHexString(bleDevice.getScanRecord(), false)
                val messImg = code[code.indexOf("0c791490a91c522c") + 24 + 1]
                LogUtils.e("心跳 定时断开" + if (TextUtils.equals("0", messImg.toString())) "##左耳##" else "##右耳##", isActiveDisConnected, status)
                if (status != 8) {
                    if (isActiveDisConnected) {
                        removeDevice(bleDevice, true)
                    } else {
                        removeDevice(bleDevice, false)
                    }
                    addBleChangeUI(null)
                } else {
                    tempDelete = bleDevice
                }
            }
        })
    }

    /**
     * Handles only the first row whose key matches. isLink=true only unchecks the row. false
     * removes the row, redraws the list and shows the disconnect dialog. In both cases the device
     * is disconnected if BleManager still reports it as connected. The break right after removeAt
     * keeps the loop from reading past the shortened list.
     */
    fun removeDevice(bleDevice: BleDevice, isLink: Boolean = true) {
        try {
            for (i in 0 until mDataBle.size) {
                if (mDataBle[i].device.key == bleDevice.key) {
                    if (isLink) {
                        mDataBle[i].isCheck = (false)
                    } else {
                        mDataBle.removeAt(i)
                        notifyBleData()
                        showCloesDialog()
                    }
                    if (BleManager.getInstance().isConnected(bleDevice)) {
                        BleManager.getInstance().disconnect(bleDevice)
                    }
                    break
                }
            }
        } catch (e: Exception) {
            LogUtils.e("断开设备异常，错误", e.message)
        }
    }

    /**
     * Any open search dialog is replaced by a disconnecting message, which is dismissed after 1000
     * ms through a Handler on the calling thread.
     */
    fun showCloesDialog() {
        mWaitSearchDialog?.dissmissWait()
        mWaitSearchDialog?.showWait(this, "正在断开")
        Handler().postDelayed(Runnable {
            if (mWaitCloesDialog != null)
                mWaitSearchDialog.dissmissWait()
        }, 1000)
    }

    /**
     * Disables the re-scan subtitle while scanning; setSearchFinishUI re-enables it with its
     * original text.
     */
    fun setSearchingUI() {
        setSubTitleEnable(false, "搜索中")
        mWaitSearchDialog?.showWait(this)
    }

    /**
     * The search dialog closes at the first advertisement that has the marker, even before the
     * scan ends.
     */
    fun setSearchSomethingUI() {
        mWaitSearchDialog.dissmissWait()
    }

    fun setSearchFinishUI() {
        setSubTitleEnable(true, "重新搜索")
        mWaitSearchDialog.dissmissWait()
    }

    /**
     * Registered in initBeforeLayout and unregistered in onDestroy.
     */
    private fun registerBoradcastReceiver(context: Context) {
        val stateChangeFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(stateChangeReceiver, stateChangeFilter)
    }

    private val stateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, which matches no branch below, so such an intent
                    // is ignored.
                    val blueState: Int = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    when (blueState) {
                        // When the adapter is turning off or is off, every scanned row is dropped,
                        // because those connections cannot survive.
                        BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                            ToastUtils.showShort("蓝牙已断开")
                            mDataBle.clear()
                            notifyBleData()
                        }
                        // Files not loaded at start because Bluetooth was off are loaded now.
                        BluetoothAdapter.STATE_ON -> getFile4Doc()
                    }
                }
            }
        }
    }

}
