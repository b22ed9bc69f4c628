/*
 * Routes Bluetooth callbacks to the TalkConvsAct it holds. Parameter updates go to the activity's
 * dialog if one exists, and an open failure closes the activity. Raw events pass straight to
 * onBleEventSet. Decoded samples are turned into bytes and handed, on the UI thread, to the left
 * or right manager chosen by tranSide; samples for any other side are dropped.
 */
package com.melvilor.tranheadset.ui

import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.ble.BleModelEvent
import com.melvilor.tranheadset.weigth.TranConstants
import com.melvilor.tranheadset.weigth.ValueUtils

class BleEventListener(val act: TalkConvsAct) : BleModelEvent {

    override fun onBleParam(equipBean: EquipBean) {
        if (act.dialog != null) {
            act.dialog!!.upDataState(equipBean)
        }
    }

    override fun openFail(msg: String) {
        act.finish()
    }

    override fun onBleEvent(data: ByteArray, equipBean: EquipBean) {
        act.onBleEventSet(data,equipBean)
    }

    override fun onBleNotify(decodeData: ShortArray, equipBean: EquipBean) {
        if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
            act.runOnUiThread {
                act.managerLeft!!.addData(
                    ValueUtils.toByteArray(decodeData),
                    if (act.mEquipLeft!!.ai_bypass == 1) {
                        40
                    } else {
                        100
                    }
                )
            }
        } else if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.RIGHT) {
            act.runOnUiThread {
                act.managerRight!!.addData(
                    ValueUtils.toByteArray(decodeData),
                    if (act.mEquipRight!!.ai_bypass == 1) {
                        40
                    } else {
                        100
                    }
                )
            }
        }
    }
}
