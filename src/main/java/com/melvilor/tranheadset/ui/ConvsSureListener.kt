/*
 * When the dialog's confirm is clicked, stores false under key "convs" in SPUtils.
 */
package com.melvilor.tranheadset.ui

import com.blankj.utilcode.util.SPUtils
import com.melvilor.basemodel.dialog.CommDialog

class ConvsSureListener : CommDialog.setOnSelDialog {

    override fun sureClicks() {
        SPUtils.getInstance().put("convs", false)
    }
}
