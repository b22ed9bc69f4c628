package com.melvilor.tranheadset.bean

/**
 * 设备断开广播
 */
class BleBreakEvent() {
}
