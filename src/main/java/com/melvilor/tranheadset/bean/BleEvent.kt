/*
 * Carries one BLE_TYPE value, which is readable through the type property or through getBleTypes.
 */
package com.melvilor.tranheadset.bean

class BleEvent(type : BLE_TYPE) {

    var type: BLE_TYPE = type

    fun getBleTypes() : BLE_TYPE{
        return type
    }

}
