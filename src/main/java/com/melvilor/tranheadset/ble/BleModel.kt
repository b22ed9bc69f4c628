/*
 * Drives two Bluetooth LE devices, left and right, each through its own lazily created BLEProxy
 * chosen by equipBean.tranSide. initSet starts a chain in which each step runs the next only on
 * success: audio-down notify, event notify, state notify, the talk-start write, the param notify
 * and then the param requests. Incoming audio is Opus-decoded and passed to the BleModelEvent
 * listener, as are raw events and volume params. Outgoing audio enters equipBean.queue through
 * sendAudio2Ble and is written one packet at a time, paced by the remaining count in
 * equipBean.times that the device reports on the state characteristic. The shared stop flag and
 * the tempQueSize/tempTimes snapshots decide when a stalled send chain is restarted.
 */
package com.melvilor.tranheadset.ble

import android.os.Handler
import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.proxy.BLEProxy
import com.melvilor.tranheadset.webrtc.OpusJni
import com.melvilor.tranheadset.webrtc.OpusJni2
import com.melvilor.tranheadset.weigth.TranConstants
import java.util.ArrayList

class BleModel {
    /**
     * Listener for decoded audio, events, params and open failures; every call goes through ?., so
     * with no listener set those results are dropped.
     */
    var event: BleModelEvent? = null
    fun setBleEvent(event: BleModelEvent) {
        this.event = event;
    }

    /**
     * One proxy per side, so left and right writes and notifies go through separate BLEProxy
     * objects; each is created on first use.
     */
    private val mBleProxyLeft: BLEProxy by lazy { BLEProxy() }
    private val mBleProxyRight: BLEProxy by lazy { BLEProxy() }

    /**
     * 初始化设置
     */
    fun initSet(equipBean: EquipBean) {
        // The side is chosen by equality with LEFT, so a null tranSide falls to the right proxy.
        // Every method below picks its proxy the same way.
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // First step of the setup chain; only its success runs notifyBleEvent, which leads on to
        // notifyBleState, openBleTran and readBleVideo. A failure here is not retried but reported
        // through openFail with an empty string.
        bleProxy.openBLENotify(equipBean.device!!, BLEConstants.special_5_video_down, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                notifyBleEvent(equipBean)
            }

            override fun onNotifyFailure(exception: BleException) {
                LOG.e(LOG.TAG_BLE_ERROR, "n：${equipBean.tranSide}/${BLEConstants.special_5_video_down}")
                LOG.e(LOG.TAG_Heart, "语言开启失败");
                ToastUtils.showShort("请重新开启")
                event?.openFail("")
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                //这里两个设备 接收的方式不同，需要区分！！！
                try {
                    // A decode exception is swallowed, so that packet is dropped without reaching
                    // the listener.
                    val shorts = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.RIGHT) {
                        OpusJni2.opusDecode(data, data.size)
                    } else {
                        OpusJni.opusDecode(data, data.size)
                    }
                    event?.onBleNotify(shorts, equipBean)
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * 进行对讲 0不开启 1开启
     */
    @Synchronized
    fun openBleTran(equipBean: EquipBean, open: Boolean) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // Writes one hex byte, 01 to open or 00 to close, to the start-talk characteristic.
        // readBleVideo runs on success for either value, so a close also reopens the param notify.
        bleProxy.write2BLE(
            equipBean,
            true,
            equipBean.device!!,
            BLEConstants.special_3_start_tran,
            if (open) "01" else "00",
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    readBleVideo(equipBean)
                }

                override fun onWriteFailure(exception: BleException?) {
                    // Only a failed open is retried, and not once the connection is lost; a failed
                    // close is not repeated.
                    if (equipBean.device != null && open && !exception!!.description.contains("This device not connect")) {
                        openBleTran(equipBean, open)
                    }
                }
            })
    }

    /**
     * 订阅事件上报通知
     */
    fun notifyBleEvent(equipBean: EquipBean) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // Events from this characteristic are logged as spaced hex and passed raw to onBleEvent;
        // success moves the chain on to notifyBleState.
        bleProxy.openBLENotify(equipBean.device!!, BLEConstants.special_7_event_up, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                notifyBleState(equipBean)
            }

            override fun onNotifyFailure(exception: BleException) {
                LOG.e(LOG.TAG_BLE_ERROR, "n：${equipBean.tranSide}/${BLEConstants.special_7_event_up}")
                // A notify failure is retried at once until the connection is lost. The same holds
                // for the param and state notifies.
                if (!exception.description.contains("This device not connect")) notifyBleEvent(equipBean)
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                LOG.e("事件", "${equipBean.tranSide} ${HexUtil.formatHexString(data, true)}")
                event?.onBleEvent(data, equipBean)

            }
        })
    }

    /**
     * 获取与设置音量
     */
    @Synchronized
    fun readBleVideo(equipBean: EquipBean) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // On success this asks for mic and speaker with 03 through readBleVideoGet; replies to
        // both the 03 and 04 requests arrive in onCharacteristicChanged below.
        bleProxy.openBLENotify(equipBean.device!!, BLEConstants.special_2_param, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                readBleVideoGet(equipBean)
            }

            override fun onNotifyFailure(exception: BleException) {
                LOG.e(LOG.TAG_BLE_ERROR, "n：${equipBean.tranSide}/${BLEConstants.special_2_param}")
                if (!exception.description.contains("This device not connect")) readBleVideo(equipBean)
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                try {
                    // formatHexString turns each byte into two hex digits, so cmd is the first
                    // byte as text; an empty packet makes substring throw, which the catch only
                    // logs.
                    val value = HexUtil.formatHexString(data)
                    val cmd = value.substring(0, 2)
                    if (TextUtils.equals(cmd, "04")) {
                        //根据响应，进行解析
                        if (data.size >= 5) {
                            // Bytes 1 to 4 are stored as signed values, so a byte of 0x80 or above
                            // becomes negative. A 04 reply shorter than 5 bytes is ignored.
                            equipBean.ai_bypass = data[1].toInt()
                            equipBean.ai_od = data[2].toInt()
                            equipBean.ai_thr = data[3].toInt()
                            equipBean.ai_floor = data[4].toInt()
                        }
                    } else {
                        //根据响应，进行解析
                        if (data.size >= 3) {
                            // Any first byte other than 04 is read as a mic and speaker reply.
                            equipBean.mic = data[1].toInt();
                            equipBean.spk = data[2].toInt();
                            //进行音量初始化
                            event?.onBleParam(equipBean)
                            //如果麦克风音量不为19指定成19
                            if (data[1] != 19.toByte()) {
                                val bytes = byteArrayOf(19, data[2]);
                                writeBleVideo(equipBean, bytes)
                            }
                        }
                        // The 04 request follows every non-04 reply, even one too short to parse.
                        readBleVideoGet(equipBean, true);
                    }
                } catch (e: Exception) {
                    LOG.e(LOG.TAG_Error, "蓝牙音量设置-失败：" + e.message)
                }
            }
        })
    }

    /**
     * 获取参数
     */
    fun readBleVideoGet(equipBean: EquipBean, isAi: Boolean = false) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // Sends 03 for mic and speaker or 04 for the AI params; the answer comes on the param
        // notify opened in readBleVideo, and success needs no action here.
        bleProxy.write2BLE(
            equipBean,
            false,
            equipBean.device!!,
            BLEConstants.special_2_param,
            if (isAi) "04" else "03",
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                }

                override fun onWriteFailure(exception: BleException?) {
                    val description = exception!!.description
                    // A failed request is retried at once while the device is still connected.
                    if (!description.contains("This device not connect")) {
                        readBleVideoGet(equipBean)
                    }
                }
            })
    }

    /**
     * 音量控制
     */
    fun writeBleVideo(equipBean: EquipBean, byteArray: ByteArray = byteArrayOf()) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // The payload is the 83 command byte followed by byteArray; with the default empty array
        // only 83 is sent. Both outcomes are ignored, so a lost volume write is not repeated.
        bleProxy.write2BLE(
            false,
            equipBean, false,
            equipBean.device!!,
            BLEConstants.special_2_param,
            HexUtil.hexStringToBytes("83") + byteArray,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

                }

                override fun onWriteFailure(exception: BleException?) {
                }
            })
    }

    /**
     * AI控制
     */
    fun writeBleAi(equipBean: EquipBean, byteArray: ByteArray) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // Same as writeBleVideo but with command byte 84 in front of the AI settings; results are
        // ignored.
        bleProxy.write2BLE(
            false,
            equipBean, false,
            equipBean.device!!,
            BLEConstants.special_2_param,
            HexUtil.hexStringToBytes("84") + byteArray,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

                }

                override fun onWriteFailure(exception: BleException?) {
                }
            })
    }


    /**
     * 保持连接存活-只写入
     */
    fun sendLinkLifeMsg(equipBean: EquipBean) {
        LOG.e(LOG.TAG_Heart, "心跳正在发送 ${equipBean.tranSide}")
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // Sends a single 00 byte to the keep-alive characteristic; the outcome is only logged and
        // nothing is retried.
        bleProxy.write2BLE(true, equipBean, true, equipBean.device!!, BLEConstants.special_4_live, HexUtil.hexStringToBytes("00"), object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                LOG.e(LOG.TAG_Heart, "心跳成功 ${equipBean.tranSide}")
            }

            override fun onWriteFailure(exception: BleException?) {
                LOG.e(LOG.TAG_Heart, "心跳失败 ${equipBean.tranSide}")
            }

        })
    }


    /**
     * 订阅state缓冲状态通知，记录剩余缓冲次数
     */
    var stop = true
    /**
     * Last notify of the setup chain; its success opens talk through openBleTran. The state
     * reports it delivers keep equipBean.times and switch current while audio is being sent.
     */
    fun notifyBleState(equipBean: EquipBean) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        bleProxy.openBLENotify(equipBean.device!!, BLEConstants.special_8_state, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                openBleTran(equipBean, true)
            }

            override fun onNotifyFailure(exception: BleException) {
                LOG.e(LOG.TAG_BLE_ERROR, "n：${equipBean.tranSide}/${BLEConstants.special_8_state}")
                if (!exception.description.contains("This device not connect")) notifyBleState(equipBean)
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                var que = if (equipBean.queue.isNull()) {
                    "##################################################### que is 0"
                } else {
                    ""
                }
                // A second byte of 50 only adds a marker to the log and does not change handling.
                if (data[1].toInt() == 50) {
                    que = "##################################################### cache finish"
                }
                LOG.e(
                    LOG.TAG_Cache,
                    "${equipBean.tranSide} 当前状态：${HexUtil.formatHexString(data)}${que}"
                )
                // Example: report 01 0C sets times to 12 and switch to true. This path never calls
                // sendAudio, so it only readies the next send.
                when (data[0].toInt()) {
                    //状态0、1、2：记录剩余次数并允许发送
                    0, 1, 2 -> {
                        equipBean.times = data[1].toInt()
                        equipBean.switch = true
                    }
                    else -> {
                    }
                }
            }
        })
    }


    /**
     * 读取蓝牙音频缓存,进行判断，然后把数据进行发送
     */
    fun readCache(equipBean: EquipBean, auto: Boolean = false, again: Boolean = false) {
        val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
        // Reads the state characteristic directly; only a reply whose first byte is 3 is acted on,
        // other replies are dropped without a log.
        bleProxy.read4BLE(equipBean, equipBean.device!!, BLEConstants.special_8_state, object : BleReadCallback() {
            override fun onReadSuccess(data: ByteArray) {
                if (data[0].toInt() == 3) {
                    LOG.e(
                        LOG.TAG_Cache,
                        "${equipBean.tranSide} 主动读取 ${
                            HexUtil.formatHexString(
                                data,
                                true
                            )
                        } = ${data[0].toInt()}  $auto" + "//$again"
                    )
                    // As a signed byte, 0xFF gives -1, which the times >= 0 test below keeps out
                    // of the again branch.
                    equipBean.times = data[1].toInt()
                    equipBean.switch = true
                    // auto comes from sendAudio2Ble and sends at once with whatever count was
                    // read; writeBLECirculation itself returns to readCache if that count is too
                    // small for the next packet.
                    if (auto) {
                        LOG.e(
                            LOG.TAG_Cache,
                            "${equipBean.tranSide} 手动 -----------${equipBean.times}/${equipBean.queue.size}"
                        )
                        sendAudio(equipBean)
                        //剩余次数不足tagTime时延时后重新读取，否则继续发送
                    } else if (equipBean.times >= 0 && again) {
                        // With tagTime 6 and times 2 the read repeats after (6 - 2) * 20 = 80 ms;
                        // at 6 or more sending resumes now. again stays true, so the wait repeats
                        // until enough room is reported.
                        if (equipBean.times < tagTime) {
                            Handler().postDelayed({
                                LOG.e(
                                    LOG.TAG_Cache,
                                    "${equipBean.tranSide}========================== 等待${(tagTime - equipBean.times) * 20}  ${equipBean.times}/${equipBean.queue.size}"
                                )
                                readCache(equipBean, auto, again)
                            }, ((tagTime - equipBean.times) * 20).toLong())
                        } else {
                            LOG.e(
                                LOG.TAG_Cache,
                                "${equipBean.tranSide} 继续发送 -------------${equipBean.times}/${equipBean.queue.size}"
                            )
                            sendAudio(equipBean)
                        }
                    } else if (stop) {
                        // stop is one field for both sides, set by sendAudio when nothing could be
                        // sent; clearing it here lets one such read restart sending until
                        // sendAudio sets it again.
                        stop = false
                        LOG.e(
                            LOG.TAG_Cache,
                            "${equipBean.tranSide} 停止了重新连续 -------------${equipBean.times}/${equipBean.queue.size}"
                        )
                        sendAudio(equipBean)
                    } else {
                        // Reached when neither auto nor again applies and no restart is pending;
                        // times and switch are updated but nothing is sent.
                        LOG.e(
                            LOG.TAG_Cache,
                            "${equipBean.tranSide} 重置次数 ${equipBean.times}/${equipBean.queue.size} / auto:$auto /again:$again"
                        )
                    }
                }
            }

            override fun onReadFailure(exception: BleException) {
                // A failed read is retried after 50 ms with the same flags until the connection
                // is lost.
                if (!exception.description.contains("This device not connect")) Handler().postDelayed({
                    readCache(equipBean, auto, again)
                }, 50)
            }
        })
    }

    /**
     * 从缓存中尝试发送
     * 如果队列中有数据且允许发送，则先把switch状态进行处理，再进行写入
     */
    fun sendAudio(equipBean: EquipBean) {
        LOG.e(
            LOG.TAG_Cache,
            "${equipBean.tranSide} 发送前判断 ${!equipBean.queue.isNull()} / ${equipBean.switch} / ${equipBean.tranSide}"
        )
        // switch acts as a one-holder flag: it is cleared before the write chain starts, so
        // another sendAudio for the same side finds it false and starts no parallel chain. State
        // reports, readCache, a failed write or an emptied queue set it again.
        if (!equipBean.queue.isNull()
            && equipBean.switch && equipBean.tranSide != null
        ) {
            equipBean.switch = false
            writeBLECirculation(equipBean)
        } else {
            // Nothing is sent, so a later readCache that reaches its stop branch may restart the
            // chain.
            stop = true
        }
    }

    /**
     * Time of the last successful audio write per side, used only for the interval in the log;
     * both start at construction time.
     */
    var wl: Long = System.currentTimeMillis()
    var wr: Long = System.currentTimeMillis()

    fun writeBLECirculation(equipBean: EquipBean) {
        try {
            val bleProxy = if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) mBleProxyLeft else mBleProxyRight
            // checkSizePage(0) gives the count the first packet uses up, compared with the
            // remaining count in times.
            val checkSizePage = equipBean.queue.checkSizePage(0);
            LOG.e(LOG.TAG_Send_Page, "${equipBean.tranSide} 检测第一个包$checkSizePage")
            //如果包数不够，就不应该继续发送，而是重新读取缓存
            if (equipBean.times < checkSizePage) {
                LOG.e(LOG.TAG_Cache, "${equipBean.tranSide} 写入前缓存不足，正在重新读取")
                // again makes readCache poll until times reaches tagTime before calling sendAudio,
                // and that read sets switch again when a 3 report arrives.
                readCache(equipBean, false, true)
                return
            }
            //从队列中获取数据，然后进行写入
            val bytes = equipBean.queue.get()
            // Example: times 10 and a packet costing 4 leave 6; a failed write adds the 4 back.
            equipBean.times = equipBean.times - checkSizePage;
            LOG.e(LOG.TAG_Cache, "${equipBean.tranSide} 正在写入 ${equipBean.times}/${equipBean.queue.size} / ${bytes.size}  -- $checkSizePage")
            bleProxy.write2BLE(false, equipBean, false, equipBean.device!!, BLEConstants.special_6_video_up, bytes, object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    var l = 0L
                    if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
                        l = System.currentTimeMillis() - wl;
                        wl = System.currentTimeMillis()
                    } else {
                        l = System.currentTimeMillis() - wr;
                        wr = System.currentTimeMillis()
                    }
                    // The chain goes on by recursion from the write callback while both the
                    // remaining count and the queue are above zero; when either reaches 0 the
                    // state is read again in again mode, which resumes the chain once room is
                    // reported.
                    if (Math.min(equipBean.times, equipBean.queue.size) == 0) {
                        LOG.e(
                            LOG.TAG_Cache,
                            "${equipBean.tranSide}---写入成功 自动读取缓存${equipBean.times}/${equipBean.queue.size} ================================= 间隔：$l"
                        )
                        readCache(equipBean, false, true)
                    } else {
                        LOG.e(
                            LOG.TAG_Cache,
                            "${equipBean.tranSide} ---写入成功 ${equipBean.times}/${equipBean.queue.size} ================================= 间隔：$l"
                        )
                        writeBLECirculation(equipBean)
                    }
                    // An emptied queue frees switch so the next sendAudio2Ble and readCache can
                    // start a new chain.
                    if (equipBean.queue.isNull()) {
                        equipBean.switch = true;
                    }
                }

                override fun onWriteFailure(exception: BleException?) {
                    // A failed write ends the chain; the packet goes back to the head of the queue
                    // with its count, and switch lets the next sendAudio start a new chain.
                    equipBean.queue.list.addFirst(bytes)
                    equipBean.times = equipBean.times + checkSizePage
                    equipBean.switch = true
                    LOG.e(LOG.TAG_Cache, "${equipBean.tranSide} 出错${equipBean.times}/${equipBean.queue.size}")
                }
            })
        } catch (e: Exception) {
            // Any exception before or during the write call is only logged, and the chain stops
            // there.
            LOG.e(LOG.TAG_Send, "写入蓝牙数据出错：" + e.toString())
        }
    }

    /**
     * tagTime is the smallest remaining count that lets sending resume without waiting.
     * tempQueSize and tempTimes hold the values seen at the previous add of each side.
     */
    var tagTime: Int = 6
    var tempQueSize = HashMap<TranConstants.TALK_BLE_SIDE?, Int>();
    var tempTimes = HashMap<TranConstants.TALK_BLE_SIDE?, Int>();

    /**
     * Synchronized, so two adds cannot interleave their snapshot and queue updates.
     */
    @Synchronized
    fun sendAudio2Ble(equipBean: EquipBean, data: ArrayList<ByteArray>) {
        // With queue.isNull() true the data is added and the state read in auto mode, so sending
        // starts as soon as the count is known.
        if (equipBean.queue.isNull()) {
            equipBean.queue.add(data);
            LOG.e(
                LOG.TAG_Cache,
                "${equipBean.tranSide}=================== 按下 ------------------------------${equipBean.times}/${equipBean.queue.size}"
            )
            readCache(equipBean, true, false);
        } else if ((tempQueSize[equipBean.tranSide] ?: 0) == equipBean.queue.size && (tempTimes[equipBean.tranSide] ?: 0) == equipBean.times) {
            LOG.e(
                LOG.TAG_Cache,
                "${equipBean.tranSide}=================== 存储 ###################${equipBean.times}/${equipBean.queue.size}"
            )
            tempQueSize[equipBean.tranSide] = equipBean.queue.size;
            tempTimes[equipBean.tranSide] = equipBean.times;
            equipBean.queue.add(data);
            readCache(equipBean, true, false);
        } else {
            // Otherwise sending has moved on since the last add, so the data is only queued for
            // the running chain to pick up.
            tempQueSize[equipBean.tranSide] = equipBean.queue.size;
            tempTimes[equipBean.tranSide] = equipBean.times;
            equipBean.queue.add(data)
            LOG.e(
                LOG.TAG_Cache,
                "${equipBean.tranSide}=================== 检测问题 ###################${equipBean.times}/${equipBean.queue.size}"
            )
        }
    }

    /**
     * Closes notify on BLEConstants.server, with equipBean always taken as the left side and
     * equipBean2 as the right, whatever their tranSide holds.
     */
    fun onDestory(equipBean: EquipBean, equipBean2: EquipBean) {
        try {
            // Each close has its own try block, so a failure on the left side still closes the
            // right side.
            mBleProxyLeft.closeBLENotify(
                equipBean.device!!,
                BLEConstants.server
            )
        } catch (e: Exception) {
        }
        try {
            mBleProxyRight.closeBLENotify(
                equipBean2.device!!,
                BLEConstants.server
            )
        } catch (e: Exception) {
        }
    }


}
