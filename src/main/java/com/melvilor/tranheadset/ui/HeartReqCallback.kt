/*
 * Keeps the heartbeat request loop going. Each 200 reply schedules HeartReqRunnable after time
 * milliseconds, and that runnable calls heartReq again with the reply's data. A failure, a null
 * body or any other code schedules nothing, so the loop stops there.
 */
package com.melvilor.tranheadset.ui

import android.os.Handler
import com.melvilor.tranheadset.bean.AReqBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class HeartReqCallback(
    internal val act: SearchNearEquipAct,
    internal val code: String,
    internal val ids: ArrayList<String>,
    private val time: String
) :
    Callback<AReqBean> {
    override fun onFailure(call: Call<AReqBean>, t: Throwable) {
    }

    override fun onResponse(call: Call<AReqBean>, response: Response<AReqBean>) {
        if (response.body() != null) {
            val bean = response.body()!!
            if (bean.code == 200) {

                Handler().postDelayed(HeartReqRunnable(this, bean), time.toLong())
            }
        }
    }
}
