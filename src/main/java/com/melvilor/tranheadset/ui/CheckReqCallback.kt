/*
 * Handles the server's check reply for a list of ids. A 200 code passes the same ids to the
 * activity's connectLinkReq. Any other code shows the reply's message and data on two lines in a
 * long toast. A missing body shows the error body text, and a network failure shows only a generic
 * check-failed toast.
 */
package com.melvilor.tranheadset.ui

import com.blankj.utilcode.util.ToastUtils
import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.bean.AReqBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CheckReqCallback(private val act: SearchNearEquipAct, private val hids: ArrayList<String>) :
        Callback<AReqBean> {
    override fun onResponse(call: Call<AReqBean>, response: Response<AReqBean>) {
        if (response.body() == null) {
            val e = response.errorBody()!!.string()
            ToastUtils.showShort(e)
            LOG.e("&&&", "e 1$e")
        } else {
            val bean = response.body()!!
            if (bean.code == 200) {

                act.connectLinkReq(hids)

            } else {
                ToastUtils.showLong("${bean.message}\n${bean.data}")
            }
        }
    }

    override fun onFailure(call: Call<AReqBean>, t: Throwable) {
        ToastUtils.showShort("校验失败，请稍后再试")
    }

}
