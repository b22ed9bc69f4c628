/*
 * A base fragment that inflates initLayoutRes without attaching it, calls initConfig once the view
 * exists, and offers title setters that only take effect when the layout contains the title bar
 * views.
 */
package com.melvilor.basemodel.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvilor.basemodel.R

/**
 * Fragment 基类：加载 initLayoutRes()，视图建好后调用 initConfig()
 */
abstract class BaseFrag : Fragment() {

    lateinit var mActivity: Activity

    abstract fun initLayoutRes(): Int

    abstract fun initConfig()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host context that is not an Activity fails this cast.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(initLayoutRes(), container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after onCreateView has returned, so getView() is available inside initConfig.
        initConfig()
    }

    /** 布局中没有标题栏时不做任何事 */
    private fun titleView(id: Int): TextView? {
        view?.findViewById<View>(R.id.mLLBaseTitle)?.visibility = View.VISIBLE
        return view?.findViewById(id)
    }

    fun setTitleMsg(msg: String) {
        titleView(R.id.mTvBaseTitle)?.text = msg
    }

    fun setSubTitleMsg(text: String, click: View.OnClickListener) {
        titleView(R.id.mTvBaseSub)?.text = text
        titleView(R.id.mTvBaseSub)?.setOnClickListener(click)
    }
}
