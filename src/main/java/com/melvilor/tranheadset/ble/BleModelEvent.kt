/*
 * Callbacks reporting a device's parameters, raw event bytes, decoded notification data, and a
 * failure to open.
 */
package com.melvilor.tranheadset.ble

import com.melvilor.tranheadset.bean.EquipBean

interface BleModelEvent {

    fun onBleParam(equipBean: EquipBean)

    fun onBleEvent(data: ByteArray, equipBean: EquipBean)

    fun onBleNotify(decodeData: ShortArray, equipBean: EquipBean)

    fun openFail( msg: String)

}
