/*
 * Initializes the language data, the speech engine, the crash handler and Bugly reporting when the
 * process starts. Its companion object exposes process-wide settings: the application context, the
 * external folder path, debug flags read from stored preferences and audio frame sizes.
 */
package com.melvilor.tranheadset

import android.app.Application
import android.content.Context
import android.os.Environment
import com.blankj.utilcode.util.SPUtils
import com.iflytek.cloud.SpeechUtility
import com.melvilor.basemodel.utils.CrashHandlerUtils
import com.melvilor.tranheadset.bean.langues.LanguesFactory
import com.tencent.bugly.Bugly
import java.io.File

class BaseApplication : Application() {
    override fun onCreate() {
        LanguesFactory.init(this)

        // 应用程序入口处调用,避免手机内存过小，杀死后台进程后通过历史intent进入Activity造成SpeechUtility对象为null
        // 注意：此接口在非主进程调用会返回null对象，如需在非主进程使用语音功能，请增加参数：SpeechConstant.FORCE_LOGIN
        // 参数间使用“,”分隔。
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APPID")

        super.onCreate()
        CrashHandlerUtils.getInstance().init(this)
        // Assigned only here, so getApplication throws through !! if it is called before onCreate
        // reaches this line.
        application = this

        //Bugly
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APPID", false)
    }

    companion object {
        var application: Application? = null

        /** 绑定服务的心跳是否存活 */
        var mHeartIsLive = false

        @JvmStatic
        fun getApplication(): Context {
            return application!!
        }

        /*** 文件夹 */
        @JvmStatic
        fun getFileDir(): String {
            val sdCardDir = Environment.getExternalStorageDirectory()
            // Points to a folder named newtranx at the root of external storage.
            return sdCardDir.absolutePath + File.separator + "newtranx"
        }

        val isDebugVersionName: String
            get() = if (!isDebugVersion) "" else " debug "
        val isDebugVersion: Boolean
            get() = SPUtils.getInstance().getBoolean("test")

        fun canLongListner(): Boolean {
            return false
        }

        val isAutoVersion: Boolean
            get() = true


        var codeHz_16K: Int = 320
        var codeHz_8K: Int = 160

        /**
         * Read once on first access, so it holds 320 unless codeHz_16K was reassigned before then;
         * later changes to codeHz_16K are not reflected.
         */
        val codeHz: Int by lazy {
            codeHz_16K
        }
    }
}
