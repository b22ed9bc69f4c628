/*
 * Shows a 320dp-wide confirm dialog with a title, content, and confirm and cancel buttons. Cancel
 * is wired in init and always dismisses, after calling the EventBack if one is set; confirm does
 * nothing until setClickListen is called. The setters return the dialog last created by
 * newInstance for chaining, while showDialog returns this. oneClick turns it into a single-button
 * dialog.
 */
package com.melvilor.basemodel.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.melvilor.basemodel.R

class CommDialog(context: Context) : Dialog(context, R.style.CommDialogStyle) {
    var mView: View? = null
    var mTvContent: TextView? = null
    var mTvSure: TextView? = null
    var mTvTitle: TextView? = null
    var mTvCancel: TextView? = null
    private var mSelDialog: setOnSelDialog? = null
    /**
     * Read when cancel is clicked, so setBackListen works whether it is called before or after the
     * dialog is shown.
     */
    private var mEvent: EventBack? = null

    init {
        //要显示的布局
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_comm, null)
        setContentView(inflate)
        mView = findViewById(R.id.mView)
        mTvContent = findViewById<View>(R.id.mTvContent) as TextView
        mTvSure = findViewById<View>(R.id.mTvSure) as TextView
        mTvTitle = findViewById<View>(R.id.mTvTitle) as TextView
        mTvCancel = findViewById<View>(R.id.mTvCancel) as TextView
        mTvCancel!!.setOnClickListener {
            if(mEvent!=null)
                mEvent!!.back()
            dismiss()
        }

        val p = window!!.attributes
        p.width = SizeUtils.dp2px(320F)
        window!!.attributes = p
    }

    /**
     * Passing null still makes confirm dismiss the dialog, just without a callback.
     */
    fun setClickListen(mSelDialog: setOnSelDialog?): CommDialog? {
        this.mSelDialog = mSelDialog
        mTvSure!!.setOnClickListener {
            mSelDialog?.sureClicks()
            if(isShowing)
                dismiss()
        }
        // Same companion instance as the other setters return; null if the dialog was built with
        // the constructor instead of newInstance.
        return dialog
    }
    fun setBackListen(mEvent: EventBack): CommDialog? {
        this.mEvent = mEvent
        return dialog
    }

    fun setContent(content: String): CommDialog? {
        if(mTvContent == null){
            return  null
        }
        mTvContent!!.setText(content)
        return dialog
    }
    fun setSureText(sureText: String): CommDialog? {
        if(mTvSure == null){
            return  null
        }
        mTvSure!!.setText(sureText)
        return dialog
    }

    fun setCancelText(cancel: String): CommDialog? {
        if(mTvCancel == null){
            return  null
        }
        mTvCancel!!.setText(cancel)
        return dialog
    }
    fun setTitle(title: String): CommDialog? {
        if(mTvTitle == null){
            return  null
        }
        mTvTitle!!.setText(title)
        return dialog
    }
    /**
     * Hides mView and the cancel button so that confirm is the only action; only mView is checked
     * for null.
     */
    fun oneClick():CommDialog?{
        if(mView == null){
            return  null
        }
        mView!!.visibility = View.GONE
        mTvCancel!!.visibility = View.GONE

        return dialog
    }

    fun showDialog():CommDialog ?{
        show()
        return  this
    }
    interface setOnSelDialog {
        fun sureClicks() // 右面确定按钮

    }
    interface EventBack {
        fun back()
    }

    companion object {

        /**
         * Shared by all instances; each newInstance call replaces it.
         */
        private var dialog: CommDialog? = null
        fun newInstance(context: Context): CommDialog {
            dialog = CommDialog(context)
            return dialog!!

        }
    }
}
