/*
 * Keeps one process-wide stack of open activities: addActivity pushes onto it, and callers can
 * read the top, remove entries, finish one activity, finish by class or finish all, then exit the
 * process. The stack lives in the companion object and is created only by the first addActivity
 * call, so every other method throws through !! if it runs before any activity was added. Callers
 * get the shared object through getAppInstance.
 */
package com.melvilor.basemodel.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import java.util.Stack

class ActivityManager private constructor() { //单例模式

    //添加Activity到堆栈
    @Synchronized
    fun addActivity(activity: Activity) {
        if (activityStack == null) {
            activityStack = Stack()
        }
        activityStack!!.add(activity)
    }

    //获取当前Activity（堆栈中最后一个压入的）
    fun currentActivity():Activity{
        // lastElement throws NoSuchElementException when the stack is empty.
        return activityStack!!.lastElement()
    }

    //移除Activity。
    fun removeActivity(activity: Activity?) {
        if (activity != null) {
            activityStack!!.remove(activity)
        }
    }

    //结束当前Activity（堆栈中最后一个压入的）
    @JvmOverloads
    fun finishActivity(activity: Activity? = activityStack!!.lastElement()) {
        // The default argument is evaluated at call time, so a call with no argument finishes
        // whatever is on top at that moment; a null activity is ignored.
        if (activity != null) {
            activityStack!!.remove(activity)
            activity.finish()
        }
    }

    //结束指定类名的Activity
    fun finishActivity(cls: Class<*>) {
        val size = activityStack!!.size
        // Scans from index 0, the earliest pushed, and stops at the first activity of exactly that
        // class, so later instances of the same class stay open.
        for (i in 0 until size) {
            if (activityStack!![i].javaClass == cls) {
                val activity = activityStack!![i]
                finishActivity(activity)
                removeActivity(activity)
                return
            }
        }
    }

    //结束所有Activity
    @SuppressLint("LongLogTag")
    fun finishAllActivity(clazz: Class<*>) {
        // Walks from the top of the stack down; activities of clazz are skipped and stay on the
        // stack, the others are finished and removed.
        for (i in activityStack!!.indices.reversed()) {
            if (activityStack!![i].javaClass != clazz) {
                activityStack!![i].finish()
            }
        }
        activityStack!!.retainAll { it.javaClass == clazz }
    }

    fun finishAllActivity() {
        // Finishes each entry from the top down, then empties the whole stack in one step.
        for (i in activityStack!!.indices.reversed()) {
            activityStack!![i].finish()
        }
        activityStack!!.clear()
    }

    fun AppExit(context: Context) {
        // Finishes every tracked activity and then ends the process with exit code 0; any
        // exception along the way is only printed, and the process keeps running.
        try {
            finishAllActivity()
            val activityMgr = context
                    .getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            activityMgr.restartPackage(context.packageName)
            System.exit(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Shared through the companion object; stays null until the first addActivity.
         */
        private var activityStack: Stack<Activity>? = null
        private var instance: ActivityManager? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getAppInstance(): ActivityManager {
            if (instance == null) {
                instance = ActivityManager()
            }
            return instance!!
        }
    }
}
