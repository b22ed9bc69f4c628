/*
 * Two headset event kinds: disconnection, and a call from the upgrade dialog.
 */
package com.melvilor.tranheadset.bean

enum class BLE_TYPE{

    //耳机断开连接
    BLE_BREAK,
    //升级弹窗调用
    BLE_OUT

}
