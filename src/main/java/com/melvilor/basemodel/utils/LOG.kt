/*
 * Forwards tagged log messages as LogBean events on the default EventBus instead of writing them
 * out, and defines the tag strings that callers attach.
 */
package com.melvilor.basemodel.utils

import com.blankj.utilcode.util.SPUtils
import com.melvilor.basemodel.bean.LogBean
import org.greenrobot.eventbus.EventBus

class LOG {
    companion object {
        private val switch_: Boolean = true //默认打开

        /**
         * 记录调试信息
         */
        @JvmStatic
        fun e(tag: String, msg: String) {
            // Posts only when the switch is on and the stored "log" preference is true; an unset
            // preference reads as false.
            if (switch && SPUtils.getInstance().getBoolean("log")) {
                EventBus.getDefault().post(LogBean(tag, msg))
            }
        }

        val switch: Boolean get() = switch_

        val TAG_NET: String = "#TAG_NET#"
        val TAG_Send: String = "#CS1#"
        val TAG_Tran: String = "#Tran#"
        /**
         * Same value as TAG_Send, so these two tags cannot be told apart.
         */
        val TAG_Cache: String = "#CS1#"
        val TAG_Que: String = "#Que#"

        val TAG_BLE_ERROR: String = "#BleError#"
        val TAG_Error: String = "#Erro#"
        val TAG_Heart: String = "#Heart#"
        val TAG_Dfu: String = "#TAG_Dfu#"
        val TAG_VAD: String = "#TAG_VAD#"
        val TAG_Send_Page: String = "#TAG_Send_Page#"


    }
}
