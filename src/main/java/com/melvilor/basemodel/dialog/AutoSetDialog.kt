/*
 * Shows a 320dp-wide dialog with a title, an editable text field, cancel and confirm buttons and a
 * code icon, and opens the zxing CaptureActivity scanner from the icon or after confirm. It must
 * be built with newInstance, which stores the Activity and the new dialog in companion fields.
 * startCode needs that stored Activity, and the chaining setters return the stored dialog rather
 * than this. The scan result goes to that Activity's onActivityResult under request code 1.
 */
package com.melvilor.basemodel.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.melvilor.basemodel.R
import com.yzq.zxinglibrary.android.CaptureActivity
import com.yzq.zxinglibrary.bean.ZxingConfig

/**
 * 含标题输入和二维码和确定按钮的
 */
class AutoSetDialog(context: Context) : Dialog(context, R.style.CommDialogStyle) {
    /**
     * Editable field filled by setContent; this class never reads its text back.
     */
    var mTvContent2: EditText? = null
    var mTvSure: TextView? = null
    var mTvCancel: TextView? = null
    var mTvTitle: TextView? = null
    private var mSelDialog: setOnSelDialog? = null

    init {
        //要显示的布局
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_auto_set, null)
        setContentView(inflate)
        mTvContent2 = findViewById(R.id.mTvContent2)
        mTvSure = findViewById<View>(R.id.mTvSure) as TextView
        mTvCancel = findViewById<View>(R.id.mTvCancel) as TextView
        mTvTitle = findViewById<View>(R.id.mTvTitle) as TextView
        findViewById<View>(R.id.mIvCode).setOnClickListener { startCode() }

        // Fixes the window width at 320dp, converted to pixels for the device density.
        val p = window!!.attributes
        p.width = SizeUtils.dp2px(320F)
        window!!.attributes = p
    }

    interface setOnSelDialog {
        fun cancelClicks() // 右面取消按钮点击
        fun sureClicks()   // 右面确定按钮
    }
    /**
     * Cancel and confirm each run the caller's callback first, then dismiss if showing. Confirm
     * then also starts scanning, so sureClicks runs before the scanner opens.
     */
    fun setClickListen(mSelDialog: AutoSetDialog.setOnSelDialog): AutoSetDialog? {
        this.mSelDialog = mSelDialog
        mTvCancel!!.setOnClickListener {
            mSelDialog.cancelClicks()
            if(isShowing)
                dismiss()
        }
        mTvSure!!.setOnClickListener {
            mSelDialog.sureClicks()
            if(isShowing)
                dismiss()
            startCode()
        }
        // Returns the last dialog made by newInstance, which is null or a different dialog if this
        // one was constructed directly or another was created since.
        return dialog
    }
    fun setContent(content: String): AutoSetDialog? {
        if(mTvContent2 == null){
            return  null
        }
        mTvContent2!!.setText(content)
        return dialog
    }
    fun setCancelTxt(str: String): AutoSetDialog? {
        if(mTvCancel == null){
            return  null
        }
        mTvCancel!!.setText(str)
        return dialog
    }
    fun showDialog():AutoSetDialog ?{
        dialog?.show()
        return  dialog
    }
    interface EventBack{
        fun back()
    }

    //开始扫码（传递Activity参数进来）
    private fun startCode() {
        if (mActivity==null) {
            return
        }

        val intent = Intent(mActivity, CaptureActivity::class.java)
        val config = ZxingConfig()
        config.isPlayBeep = true //是否播放扫描声音
        config.isShake = true //是否震动
        config.isDecodeBarCode = true //是否扫描条形码
        config.reactColor = R.color.main_color //设置扫描框四个角的颜色
        config.setFrameLineColor(R.color.main_color) //设置扫描框边框颜色
        config.setScanLineColor(R.color.main_color) //设置扫描线的颜色
        config.isFullScreenScan = false //是否全屏扫描
        intent.putExtra("zxingConfig", config)
        mActivity!!.startActivityForResult(intent, 1)

    }
    companion object {
        /**
         * Shared by every instance; each newInstance call replaces both fields.
         */
        private var dialog: AutoSetDialog? = null
        var mActivity: Activity? = null

        fun newInstance(activity: Activity):AutoSetDialog{
            mActivity = activity
            dialog = AutoSetDialog(activity)
            return  dialog!!
        }
    }
}
