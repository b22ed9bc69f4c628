/*
 * Shows a 120dp square waiting dialog with a tip text. showWait updates the tip on each call but
 * shows the dialog only when it is not already showing, so repeated calls just change the text.
 * dissmissWait closes it.
 */
package com.melvilor.basemodel.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.melvilor.basemodel.R

class WaitDialog (context: Context) : Dialog(context, R.style.CommDialogStyle) {
    var view:View ?=null
    init {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null)
        setContentView(view!!)

        val p = window!!.attributes
        p.width = SizeUtils.dp2px(120F)
        p.height = SizeUtils.dp2px(120F)
        window!!.attributes = p

    }
    /**
     * Returns without touching the tip when the Activity is finishing, so no window is shown for a
     * closing Activity.
     */
    fun showWait(activity: Activity, tips:String = "请等待...") {
        if (activity.isFinishing) {
            return
        }
        setTip(tips)
        if(!isShowing)showDialog()
    }

    fun dissmissWait(){
        dismiss()
    }

    fun showDialog():WaitDialog ?{
        show()
        return this
    }
    fun setTip(tips:String){
        if (view!=null) {
            // The tip view is looked up on every call rather than kept in a field.
            val mTvTips = view!!.findViewById<TextView>(R.id.mTvTips)
            mTvTips!!.text = tips
        }
    }
    fun getTipStr():String{
        if (view!=null) {
            val mTvTips = view!!.findViewById<TextView>(R.id.mTvTips)
            return mTvTips!!.text.toString()
        }
        return ""
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

}
