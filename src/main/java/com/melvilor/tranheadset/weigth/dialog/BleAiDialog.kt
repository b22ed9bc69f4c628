/*
 * A dialog for editing each ear's adaptive settings: a bypass flag and three levels (OD, THR,
 * FLOOR) for a left and a right earpiece. setState or upDataState loads EquipBean values into the
 * level fields and text views and shows that side's panel. After that, the add and reduce buttons
 * step one level within fixed bounds, refresh its text and send the whole side's state through
 * SeekBarListener.onChangeAi. The bypass checkboxes report through the same callback, and while
 * one is checked, level buttons on that side are refused. The companion keeps the last instance
 * made by newInstance, and dissmissWait and showDialog act on that instance.
 */
package com.melvilor.tranheadset.weigth.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.EquipBean
import com.melvilor.tranheadset.weigth.TranConstants

class BleAiDialog(context: Context) : Dialog(context,R.style.CommDialogStyle2){
    /**
     * 1 when the side's checkbox is checked, 0 otherwise; it is passed as the bypass argument of
     * onChangeAi.
     */
    var mIsBypassLeft = 0//是否开启左耳bypass模式
    var mIsBypassRight = 0//是否开启右耳bypass模式
    /**
     * -1 means no device value has been loaded yet; every add and reduce handler skips a level
     * still at -1, so its buttons do nothing until setState or upDataState runs.
     */
    var mNumL_od = -1//左耳OD等级调节
    var mNumL_thr = -1//左耳THR等级调节
    var mNumL_floor = -1//左耳FLOOR等级调节
    var mNumR_od = -1//右耳OD等级调节
    var mNumR_thr = -1//右耳THR等级调节
    var mNumR_floor = -1//右耳FLOOR等级调节

    /**
     * The inflated layout root that all the widget fields below are looked up from.
     */
    var view:View?=null

    /**
     * setState does its work only while this is false.
     */
    var init = false
    /**
     * Receives every change made in the dialog; while null, changes only update the fields and
     * text views.
     */
    var listener:SeekBarListener?=null
    var mBoxBypassLeft:CheckBox?=null
    var mBoxBypassRight:CheckBox?=null
    var mTvAddL_od:TextView?=null
    var mTvAddL_thr:TextView?=null
    var mTvAddL_floor:TextView?=null
    var mTvReduceL_od:TextView?=null
    var mTvReduceL_thr:TextView?=null
    var mTvReduceL_floor:TextView?=null
    var mTvNumL_od:TextView?=null
    var mTvNumL_thr:TextView?=null
    var mTvNumL_floor:TextView?=null

    var mTvAddR_od:TextView?=null
    var mTvAddR_thr:TextView?=null
    var mTvAddR_floor:TextView?=null
    var mTvReduceR_od:TextView?=null
    var mTvReduceR_thr:TextView?=null
    var mTvReduceR_floor:TextView?=null
    var mTvNumR_od:TextView?=null
    var mTvNumR_thr:TextView?=null
    var mTvNumR_floor:TextView?=null

    /**
     * Side panels made visible by setState and upDataState once data for that side is loaded.
     */
    var mLLRight:LinearLayout?=null
    var mLLLeft:LinearLayout?=null

    init {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_ble_ai, null)
        // The content view has to be set before the findViewById lookups below can resolve the
        // widgets.
        setContentView(view!!)

        mBoxBypassLeft = view!!.findViewById(R.id.mBoxBypassLeft)
        mBoxBypassRight = view!!.findViewById(R.id.mBoxBypassRight)
        mTvAddL_od = view!!.findViewById(R.id.mTvAddL_od)
        mTvAddL_thr = view!!.findViewById(R.id.mTvAddL_thr)
        mTvAddL_floor = view!!.findViewById(R.id.mTvAddL_floor)

        mTvReduceL_od = view!!.findViewById(R.id.mTvReduceL_od)
        mTvReduceL_thr = view!!.findViewById(R.id.mTvReduceL_thr)
        mTvReduceL_floor = view!!.findViewById(R.id.mTvReduceL_floor)

        mTvNumL_od = view!!.findViewById(R.id.mTvNumL_od)
        mTvNumL_thr = view!!.findViewById(R.id.mTvNumL_thr)
        mTvNumL_floor = view!!.findViewById(R.id.mTvNumL_floor)

        mTvAddR_od = view!!.findViewById(R.id.mTvAddR_od)
        mTvAddR_thr = view!!.findViewById(R.id.mTvAddR_thr)
        mTvAddR_floor = view!!.findViewById(R.id.mTvAddR_floor)
        mTvReduceR_od = view!!.findViewById(R.id.mTvReduceR_od)
        mTvReduceR_thr = view!!.findViewById(R.id.mTvReduceR_thr)
        mTvReduceR_floor = view!!.findViewById(R.id.mTvReduceR_floor)
        mTvNumR_od = view!!.findViewById(R.id.mTvNumR_od)
        mTvNumR_thr = view!!.findViewById(R.id.mTvNumR_thr)
        mTvNumR_floor = view!!.findViewById(R.id.mTvNumR_floor)

        mLLRight = view!!.findViewById(R.id.mLLRight)
        mLLLeft = view!!.findViewById(R.id.mLLLeft)

        // The click has already toggled the box, so isChecked gives the new state. The levels sent
        // with it may still be -1 if nothing was loaded.
        mBoxBypassLeft!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                //按钮
                if (mBoxBypassLeft!!.isChecked)
                    mIsBypassLeft = 1
                else
                    mIsBypassLeft = 0
                if (listener!=null)
                    listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)
            }

        })

        // Mirror of the left handler; it sends the right side's values with isLeft false.
        mBoxBypassRight!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                //按钮
                if (mBoxBypassRight!!.isChecked)
                    mIsBypassRight = 1
                else
                    mIsBypassRight = 0
                if (listener!=null)
                     listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)
            }

        })

        // Every add and reduce handler follows this pattern. It refuses with a toast while that
        // side's bypass is checked, steps the level only inside its bounds, and then reports all
        // three levels of the side. For example, OD at 5 becomes 6 and sends (true, bypass, 6,
        // thr, floor); at 6 nothing changes and no callback fires.
        mTvAddL_od!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {

                // Reads the checkbox rather than mIsBypassLeft; the two agree after any click or
                // setState.
                if (mBoxBypassLeft!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }

                // OD upper bound is 6. A value loaded above 6 is not clamped; it can only be
                // reduced.
                if (mNumL_od != -1 && mNumL_od < 6){
                    mNumL_od +=1
                    mTvNumL_od!!.text = "$mNumL_od"

                    if (listener!=null)
                        listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)
                }
            }

        })

        // Same as OD, but THR stops at 4.
        mTvAddL_thr!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassLeft!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumL_thr != -1 && mNumL_thr < 4){
                    mNumL_thr +=1
                    mTvNumL_thr!!.text = mNumL_thr.toString()
                    if (listener!=null)
                        listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)
                }
            }

        })
        // FLOOR stops at 9.
        mTvAddL_floor!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassLeft!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumL_floor != -1 && mNumL_floor < 9){
                    mNumL_floor +=1
                    mTvNumL_floor!!.text = "$mNumL_floor"
                    if (listener!=null)
                        listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)
                }
            }

        })

        // Right-side handlers use the same bounds as the left and report with isLeft false.
        mTvAddR_od!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassRight!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumR_od != -1 &&  mNumR_od< 6){
                    mNumR_od +=1
                    mTvNumR_od!!.text = "$mNumR_od"
                    if (listener!=null)
                        listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)
                }
            }

        })

        mTvAddR_thr!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassRight!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumR_thr != -1 && mNumR_thr< 4){
                    mNumR_thr +=1
                    mTvNumR_thr!!.text = "$mNumR_thr"
                    if (listener!=null)
                        listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)
                }
            }

        })

        mTvAddR_floor!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassRight!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumR_floor != -1 && mNumR_floor< 9){
                    mNumR_floor +=1
                    mTvNumR_floor!!.text = "$mNumR_floor"
                    if (listener!=null)
                        listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)
                }
            }

        })

        // Reduce handlers stop at 0. For example, 1 becomes 0 and is reported, and a further click
        // is ignored.
        mTvReduceL_od!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassLeft!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumL_od != -1 && mNumL_od > 0){
                    mNumL_od -=1
                    mTvNumL_od!!.text = "$mNumL_od"
                    if (listener!=null)
                        listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)
                }
            }

        })

        // THR reduce, same 0 floor.
        mTvReduceL_thr!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassLeft!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumL_thr != -1 && mNumL_thr > 0){
                    mNumL_thr -=1
                    mTvNumL_thr!!.text = "$mNumL_thr"
                    if (listener!=null)
                        listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)
                }
            }

        })

        // FLOOR reduce, same 0 floor.
        mTvReduceL_floor!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassLeft!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumL_floor != -1 && mNumL_floor > 0){
                    mNumL_floor -=1
                    mTvNumL_floor!!.text = "$mNumL_floor"
                    if (listener!=null)
                        listener!!.onChangeAi(true,mIsBypassLeft,mNumL_od,mNumL_thr,mNumL_floor)                }
            }

        })

        // Right-side reduce handlers mirror the left ones.
        mTvReduceR_od!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassRight!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumR_od != -1 && mNumR_od > 0){
                    mNumR_od -=1
                    mTvNumR_od!!.text = "$mNumR_od"
                    if (listener!=null)
                        listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)                }
            }

        })

        // Right THR reduce, floor 0.
        mTvReduceR_thr!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassRight!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumR_thr != -1 && mNumR_thr > 0){
                    mNumR_thr -=1
                    mTvNumR_thr!!.text = "$mNumR_thr"
                    if (listener!=null)
                        listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)                }
            }

        })

        // Right FLOOR reduce, floor 0.
        mTvReduceR_floor!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mBoxBypassRight!!.isChecked){
                    ToastUtils.showShort("bypass模式下无效操作")
                    return
                }
                if (mNumR_floor != -1 && mNumR_floor> 0){
                    mNumR_floor -=1
                    mTvNumR_floor!!.text = "$mNumR_floor"
                    if (listener!=null)
                        listener!!.onChangeAi(false,mIsBypassRight,mNumR_od,mNumR_thr,mNumR_floor)                }
            }

        })
        //初始化view大小
        val params = window!!.attributes
        // Fixed size of 300 by 260 dp, converted to pixels for the current screen density;
        // assigning the attributes back to the window applies it.
        params.width = SizeUtils.dp2px(300F)
        params.height = SizeUtils.dp2px(260F)
        window!!.attributes = params
    }

    /**
     * Replaces any earlier listener; there is only one receiver at a time.
     */
    fun setOnSeekListener(listener:SeekBarListener){
        this.listener = listener
    }

    /**
     * Each call carries the full current state of one side, not just the value that changed, so
     * the receiver can apply it as a whole.
     */
    interface SeekBarListener{
        /**
         * 自适应调节
         * @param isLeft 是否为左耳
         * @param bypass 是否开启
         * @param od OD等级
         * @param thr THR等级
         * @param floor FLOOR等级
         */
        fun onChangeAi(isLeft:Boolean,bypass:Int,od:Int,thr:Int,floor:Int)
    }

    /**
     * @param equipBeanLeft 左耳端(只有一侧数据时为该侧)
     * @param equipBeanRight 右耳端
     */
    fun setState(equipBeanLeft: EquipBean?=null, equipBeanRight: EquipBean?=null){
        // Once init is true, further calls are ignored.
        if (!init){
            // With no data for either side, the dialog shows a toast and closes itself.
            if ((equipBeanLeft == null&&equipBeanRight==null)||view==null){
                ToastUtils.showShort("不可选")
                dismiss()
            }else{

                // Both sides present: both panels are shown and every field is copied directly,
                // with no side check on the beans.
                if (equipBeanLeft!= null && equipBeanRight!= null){
                    //两侧数据都有
                    mLLLeft!!.visibility = View.VISIBLE
                    mLLRight!!.visibility = View.VISIBLE

                    mIsBypassLeft = equipBeanLeft.ai_bypass
                    mIsBypassRight = equipBeanRight.ai_bypass
                    mNumL_od = equipBeanLeft.ai_od
                    mNumL_thr = equipBeanLeft.ai_thr
                    mNumL_floor = equipBeanLeft.ai_floor

                    mNumR_od = equipBeanRight.ai_od
                    mNumR_thr = equipBeanRight.ai_thr
                    mNumR_floor = equipBeanRight.ai_floor

                    // Setting isChecked in code does not fire the click listeners, so loading data
                    // sends no onChangeAi.
                    mBoxBypassLeft!!.isChecked = mIsBypassLeft==1
                    mBoxBypassRight!!.isChecked = mIsBypassRight==1
                    //初始化text
                    mTvNumL_od!!.text = mNumL_od.toString()
                    mTvNumL_thr!!.text = mNumL_thr.toString()
                    mTvNumL_floor!!.text = mNumL_floor.toString()

                    mTvNumR_od!!.text = mNumR_od.toString()
                    mTvNumR_thr!!.text = mNumR_thr.toString()
                    mTvNumR_floor!!.text = mNumR_floor.toString()
                }else{
                    //只有一侧数据
                    if (equipBeanLeft != null)
                        upDataState(equipBeanLeft)
                }
            }
        }
    }

    /**
     * 按设备所在侧恢复bypass状态及各等级
     * @param equipBean 耳机端数据
     */
    fun upDataState(equipBean: EquipBean?=null){

        // The default null argument is not accepted; it ends in a NullPointerException.
        if (equipBean == null) throw  NullPointerException()
        // Only LEFT goes to the left panel; any other tranSide value fills the right panel.
        if (equipBean.tranSide == TranConstants.TALK_BLE_SIDE.LEFT){
            mIsBypassLeft = equipBean.ai_bypass
            mBoxBypassLeft!!.isChecked = mIsBypassLeft==1
            mLLLeft!!.visibility = View.VISIBLE

            // The texts and fields get the same bean values, so the order of these two groups does
            // not matter.
            mTvNumL_od!!.text = equipBean.ai_od.toString()
            mTvNumL_thr!!.text = equipBean.ai_thr.toString()
            mTvNumL_floor!!.text = equipBean.ai_floor.toString()

            mNumL_od = equipBean.ai_od
            mNumL_thr = equipBean.ai_thr
            mNumL_floor = equipBean.ai_floor

        }else{

            mIsBypassRight = equipBean.ai_bypass
            mBoxBypassRight!!.isChecked = mIsBypassRight==1
            mLLRight!!.visibility = View.VISIBLE

            mTvNumR_od!!.text = equipBean.ai_od.toString()
            mTvNumR_thr!!.text = equipBean.ai_thr.toString()
            mTvNumR_floor!!.text = equipBean.ai_floor.toString()

            mNumR_od = equipBean.ai_od
            mNumR_thr = equipBean.ai_thr
            mNumR_floor = equipBean.ai_floor
        }
    }

    /**
     * Holds only the most recent instance made by newInstance. A dialog built with the constructor
     * directly is not stored here.
     */
    companion object {
        private var dialog: BleAiDialog?=null
        /**
         * Each call replaces the stored instance, so earlier dialogs can no longer be reached
         * through dissmissWait or showDialog.
         */
        fun newInstance(context: Context):BleAiDialog {
            dialog = BleAiDialog(context)
            return dialog!!
        }

        /**
         * Dismisses the stored instance if there is one; otherwise does nothing.
         */
        fun dissmissWait(){
            if (dialog!=null)
                dialog!!.dismiss()
        }

    }

    /**
     * Shows and returns the companion's stored instance, which need not be the receiver; returns
     * null if newInstance was never called.
     */
    fun showDialog(): BleAiDialog? {
        if (dialog != null) {
            dialog!!.show()
            return dialog
        }
        return dialog
    }

}
