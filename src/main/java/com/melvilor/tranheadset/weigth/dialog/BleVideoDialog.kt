/*
 * A dialog with four counters, a mic and a spk value for a left and a right device, each changed
 * by add and reduce buttons. setState or upDataState loads the values from EquipBean and shows the
 * matching panels. Each click keeps its value within 0 to 19 and passes the new pair for that side
 * to the SeekBarListener. The companion object keeps the last instance built by newInstance, and
 * showDialog and dissmissWait act on that stored instance.
 */
package com.melvilor.tranheadset.weigth.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.weigth.TranConstants

class BleVideoDialog(context: Context) : Dialog(context, R.style.CommDialogStyle2) {
    var view: View? = null
    var listener: SeekBarListener? = null
    var mTvAddLM: TextView? = null
    var mTvAddLS: TextView? = null
    var mTvReduceLM: TextView? = null
    var mTvReduceLS: TextView? = null
    var mTvNumLM: TextView? = null
    var mTvNumLS: TextView? = null
    var mTvAddRM: TextView? = null
    var mTvAddRS: TextView? = null
    var mTvReduceRM: TextView? = null
    var mTvReduceRS: TextView? = null
    var mTvNumRM: TextView? = null
    var mTvNumRS: TextView? = null
    var mLLRight: LinearLayout? = null
    var mLLLeft: LinearLayout? = null
    /**
     * A value of -1 means not yet loaded. Its add and reduce buttons do nothing until setState or
     * upDataState assigns a value.
     */
    var mNumLM = -1
    var mNumLS = -1
    var mNumRM = -1
    var mNumRS = -1
    init {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_ble_video,null)
        setContentView(view)
        mTvAddLM = view!!.findViewById(R.id.mTvAddLM)
        mTvAddLS = view!!.findViewById(R.id.mTvAddLS)
        mTvReduceLM = view!!.findViewById(R.id.mTvReduceLM)
        mTvReduceLS = view!!.findViewById(R.id.mTvReduceLS)
        mTvNumLM = view!!.findViewById(R.id.mTvNumLM)
        mTvNumLS = view!!.findViewById(R.id.mTvNumLS)
        mTvAddRM = view!!.findViewById(R.id.mTvAddRM)
        mTvAddRS = view!!.findViewById(R.id.mTvAddRS)
        mTvReduceRM = view!!.findViewById(R.id.mTvReduceRM)
        mTvReduceRS = view!!.findViewById(R.id.mTvReduceRS)
        mTvNumRM = view!!.findViewById(R.id.mTvNumRM)
        mTvNumRS = view!!.findViewById(R.id.mTvNumRS)
        mLLRight = view!!.findViewById(R.id.mLLRight)
        mLLLeft = view!!.findViewById(R.id.mLLLeft)
        mTvAddLM!!.setOnClickListener {
            // The upper limit is 19. At 18 a click raises the value to 19 and reports it, and at
            // 19 a click does nothing.
            if (mNumLM != -1 && mNumLM < 19) {
                mNumLM ++
                mTvNumLM!!.text = mNumLM.toString()
                // The listener always gets both values of the changed side. isLeft is true for the
                // left buttons and false for the right ones.
                listener?.onChange(true,mNumLM,mNumLS)
            }
        }
        mTvAddLS!!.setOnClickListener {
            if (mNumLS != -1 && mNumLS < 19) {
                mNumLS ++
                mTvNumLS!!.text = mNumLS.toString()
                listener?.onChange(true,mNumLM,mNumLS)
            }
        }
        mTvAddRM!!.setOnClickListener {
            if (mNumRM != -1 && mNumRM < 19) {
                mNumRM ++
                mTvNumRM!!.text = mNumRM.toString()
                listener?.onChange(false,mNumRM,mNumRS)
            }
        }
        mTvAddRS!!.setOnClickListener {
            if (mNumRS != -1 && mNumRS < 19) {
                mNumRS ++
                mTvNumRS!!.text = mNumRS.toString()
                listener?.onChange(false,mNumRM,mNumRS)
            }
        }
        mTvReduceLM!!.setOnClickListener {
            // The lower limit is 0. At 1 a click lowers the value to 0, and at 0 a click does
            // nothing.
            if (mNumLM != -1 && mNumLM > 0) {
                mNumLM --
                mTvNumLM!!.text = mNumLM.toString()
                listener?.onChange(true,mNumLM,mNumLS)
            }
        }
        mTvReduceLS!!.setOnClickListener {
            if (mNumLS != -1 && mNumLS > 0) {
                mNumLS --
                mTvNumLS!!.text = mNumLS.toString()
                listener?.onChange(true,mNumLM,mNumLS)
            }
        }
        mTvReduceRM!!.setOnClickListener {
            if (mNumRM != -1 && mNumRM > 0) {
                mNumRM --
                mTvNumRM!!.text = mNumRM.toString()
                listener?.onChange(false,mNumRM,mNumRS)
            }
        }
        mTvReduceRS!!.setOnClickListener {
            if (mNumRS != -1 && mNumRS > 0) {
                mNumRS --
                mTvNumRS!!.text = mNumRS.toString()
                listener?.onChange(false,mNumRM,mNumRS)
            }
        }
        // The window size is fixed at 300 by 230 dp after the content view is set.
        var lp = window!!.attributes
        lp.width = SizeUtils.dp2px(300F)
        lp.height = SizeUtils.dp2px(230F)
        window!!.attributes = lp
    }
    var init = false
    /**
     * With both beans null, the dialog shows a toast and dismisses itself. With both beans, it
     * shows both panels, filling left from the first bean and right from the second without
     * checking tranSide. With only the first bean, upDataState picks the panel. With only the
     * second bean, nothing changes. When init is true, the call does nothing.
     */
    fun setState(equipBean1:EquipBean? = null,equipBean2:EquipBean? = null){
        if (!init){
            if ((equipBean1 == null && equipBean2 == null) || view == null) {
                ToastUtils.showShort("不可选")
                dismiss()
            }else if (equipBean1 != null && equipBean2 != null) {
                mLLLeft!!.visibility = View.VISIBLE
                mLLRight!!.visibility = View.VISIBLE
                mNumLM = equipBean1.mic
                mNumLS = equipBean1.spk
                mNumRM = equipBean2.mic
                mNumRS = equipBean2.spk
                mTvNumLM!!.text = equipBean1.mic.toString()
                mTvNumLS!!.text = equipBean1.spk.toString()
                mTvNumRM!!.text = equipBean2.mic.toString()
                mTvNumRS!!.text = equipBean2.spk.toString()
            }else if (equipBean1 != null){
                upDataState(equipBean1)
            }
        }
    }
    /**
     * A LEFT tranSide fills and shows the left panel and hides the right one. Any other side fills
     * the right panel. A null bean throws NullPointerException.
     */
    fun upDataState(equipBean: EquipBean? = null) {
        if (equipBean != null) {
            if(equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT) {
                mLLLeft!!.visibility = View.VISIBLE
                mLLRight!!.visibility = View.GONE
                mTvNumLM!!.text = equipBean.mic.toString()
                mTvNumLS!!.text = equipBean.spk.toString()
                mNumLM = equipBean.mic
                mNumLS = equipBean.spk
            }else{
                mLLRight!!.visibility = View.VISIBLE
                mLLLeft!!.visibility = View.GONE
                mTvNumRM!!.text = equipBean.mic.toString()
                mTvNumRS!!.text = equipBean.spk.toString()
                mNumRM = equipBean.mic
                mNumRS = equipBean.spk
            }
        }else
            throw NullPointerException()
    }

    fun setOnSeekListener(listener: SeekBarListener){
        this.listener = listener
    }

    companion object {
         /**
          * The stored instance is shared by every BleVideoDialog through the companion object.
          */
         private var dialog: BleVideoDialog? = null
        /**
         * Each call replaces the stored instance, so later showDialog and dissmissWait calls reach
         * only the newest dialog.
         */
        fun newInstance(context: Context): BleVideoDialog {
            dialog = BleVideoDialog(context)
            return dialog!!
        }
        /**
         * Does nothing if newInstance was never called.
         */
        fun dissmissWait(){
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * Shows the stored companion instance, which may not be this object. It returns null and shows
     * nothing if newInstance was never called.
     */
    fun showDialog(): BleVideoDialog? {
        if (BleVideoDialog.dialog != null) {
            BleVideoDialog.dialog!!.show()
        }
        return BleVideoDialog.dialog
    }

    /**
     * Called after each counter change with the side flag and that side's current mic and spk
     * values.
     */
    interface SeekBarListener{
        fun onChange(isLeft:Boolean,mic:Int,spk:Int)
    }
}
