/*
 * Records uncaught exceptions: init installs the single instance as the default handler and keeps
 * the previous handler. On a crash it writes a log file and then passes the exception on to that
 * previous handler.
 */
package com.melvilor.basemodel.utils

import android.app.Application
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 崩溃记录：把未捕获的异常与设备信息写入文件，再交给之前的处理器
 */
class CrashHandlerUtils private constructor() : Thread.UncaughtExceptionHandler {

    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    private var mApp: Application? = null

    fun init(app: Application) {
        mApp = app
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Any failure while writing is swallowed, so the previous handler below still receives the
        // crash.
        try {
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            // External app storage is preferred; getExternalFilesDir returns null when it is
            // unavailable, and internal files are used instead.
            val dir = File(mApp!!.getExternalFilesDir(null) ?: mApp!!.filesDir, "crash")
            dir.mkdirs()
            File(dir, "crash-" + System.currentTimeMillis() + ".log").writeText(
                "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}\nthread ${t.name}\n$writer"
            )
        } catch (ignored: Exception) {
        }
        mDefaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private val sInstance by lazy { CrashHandlerUtils() }

        @JvmStatic
        fun getInstance(): CrashHandlerUtils = sInstance
    }
}
