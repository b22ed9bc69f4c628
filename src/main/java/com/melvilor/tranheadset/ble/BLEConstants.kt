package com.melvilor.tranheadset.ble

class BLEConstants {
    companion object {
        /**
         * AI 服务uuid
         */
        val server_AI = "0000ac60-0000-1000-8000-00805f9b34fb"

        /**
         * AI 服务 回复特征
         */
        val special_replay = "0000ac61-0000-1000-8000-00805f9b34fb"

        /**
         * AI 服务 写入特征
         */
        val special_write = "0000ac62-0000-1000-8000-00805f9b34fb"

        /**
         * Services 服务uuid
         */
        val server = "0000ac50-0000-1000-8000-00805f9b34fb"

        /**
         * A plain identifier string, not a UUID like the other entries.
         */
        val id = "08000406"


        /**
         * 特征1 校验
         */
        val special_1_vertiy = "0000ac51-0000-1000-8000-00805f9b34fb"

        /**
         * 特征2 参数
         */
        val special_2_param = "0000ac52-0000-1000-8000-00805f9b34fb"

        /**
         * 特征3 开始翻译
         */
        val special_3_start_tran = "0000ac53-0000-1000-8000-00805f9b34fb"

        /**
         * 特征4 直播
         */
        val special_4_live = "0000ac54-0000-1000-8000-00805f9b34fb"

        /**
         * 特征5 视频同步 下行
         */
        val special_5_video_down = "0000ac55-0000-1000-8000-00805f9b34fb"


        /**
         * 特征6 视频同步 上行
         */
        val special_6_video_up = "0000ac56-0000-1000-8000-00805f9b34fb"

        /**
         * 特征7 事件上行
         */
        val special_7_event_up = "0000ac57-0000-1000-8000-00805f9b34fb"

        /**
         * 特征8 状态
         */
        val special_8_state = "0000ac58-0000-1000-8000-00805f9b34fb"
    }

}
