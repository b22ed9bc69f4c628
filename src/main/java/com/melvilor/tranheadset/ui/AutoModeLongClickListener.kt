/*
 * Long-pressing stores true under "auto" in the default SPUtils preferences and shows an auto-mode
 * toast; returning false leaves the long click unconsumed.
 */
package com.melvilor.tranheadset.ui

import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils

class AutoModeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        SPUtils.getInstance().put("auto", true)
        ToastUtils.showShort("自动模式")
        return false
    }

}
