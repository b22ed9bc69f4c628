/*
 * A base activity that wraps each screen in a shared frame: onCreate sets the act_base layout,
 * inflates the subclass content into its mFlBase container, and then calls initBeforeLayout, so
 * subclasses can already look up their own views there. The title bar mLLBaseTitle becomes visible
 * the first time any title setter runs, because every setter goes through titleView. Runtime
 * permission results reach onPermissionGranted one granted permission at a time.
 */
package com.melvilor.basemodel.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.melvilor.basemodel.R

/**
 * 所有界面的基类：顶部标题栏 + setLayoutRes() 的内容，布局设置好后调用 initBeforeLayout()
 * 标题栏在调用任一设置方法前保持隐藏
 */
abstract class BaseAct : FragmentActivity() {

    abstract fun setLayoutRes(): Int

    abstract fun initBeforeLayout()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_base)
        // Passing the container as root attaches the inflated content to mFlBase straight away.
        layoutInflater.inflate(setLayoutRes(), findViewById<FrameLayout>(R.id.mFlBase))
        initBeforeLayout()
    }

    /**
     * Each permission granted in the system prompt is handled as one that was already granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denied entries are skipped, and an empty result from an interrupted prompt calls
        // nothing.
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permissions[i])
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to act on a granted permission.
     */
    protected open fun onPermissionGranted(permission: String) {
    }

    private fun titleView(id: Int): TextView {
        // Every title setter passes through here, so setting any title view also reveals the bar.
        findViewById<View>(R.id.mLLBaseTitle).visibility = View.VISIBLE
        return findViewById(id)
    }

    fun setTitleMsg(msg: String) {
        titleView(R.id.mTvBaseTitle).text = msg
    }

    fun setTitleClick(longClick: View.OnLongClickListener) {
        titleView(R.id.mTvBaseTitle).setOnLongClickListener(longClick)
    }

    fun showBack(click: View.OnClickListener) {
        titleView(R.id.mTvBaseBack).visibility = View.VISIBLE
        titleView(R.id.mTvBaseBack).setOnClickListener(click)
    }

    fun showBack(click: View.OnClickListener, text: String, showArrow: Boolean) {
        showBack(click)
        // With showArrow true, the text "Back" is shown as "< Back".
        titleView(R.id.mTvBaseBack).text = if (showArrow) "< $text" else text
    }

    fun showBack(click: View.OnClickListener, longClick: View.OnLongClickListener, text: String) {
        showBack(click, text, false)
        titleView(R.id.mTvBaseBack).setOnLongClickListener(longClick)
    }

    fun setSubTitleMsg(text: String, click: View.OnClickListener, drawable: Int) {
        val view = titleView(R.id.mTvBaseSub)
        view.text = text
        view.setOnClickListener(click)
        // drawable is a resource id placed to the left of the text; 0 shows no drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
    }

    fun setSubTitleMsg(text: String, click: View.OnClickListener, drawable: Int, longClick: View.OnLongClickListener) {
        setSubTitleMsg(text, click, drawable)
        titleView(R.id.mTvBaseSub).setOnLongClickListener(longClick)
    }

    /** 只改文字，保留已设置的监听 */
    fun setSubTitleMsg2(text: String) {
        titleView(R.id.mTvBaseSub2).text = text
    }

    fun setSubTitleMsg2(text: String, click: View.OnClickListener) {
        setSubTitleMsg2(text)
        titleView(R.id.mTvBaseSub2).setOnClickListener(click)
    }

    fun setSubTitleMsg2(text: String, click: View.OnClickListener, longClick: View.OnLongClickListener) {
        setSubTitleMsg2(text, click)
        titleView(R.id.mTvBaseSub2).setOnLongClickListener(longClick)
    }

    /**
     * A disabled sub-title keeps its text but stops responding to its click listener.
     */
    fun setSubTitleEnable(enable: Boolean, text: String) {
        val view = titleView(R.id.mTvBaseSub)
        view.isEnabled = enable
        view.text = text
    }
}
