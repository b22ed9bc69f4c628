package com.melvilor.tranheadset.ui

import android.content.Intent
import android.os.Handler
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.tranheadset.R

class SplashAct : BaseAct() {
    private val handler = Handler()

    override fun initBeforeLayout() {

        // Opens MainActivity after 2000 ms and finishes, so Back does not return here. Leaving
        // earlier cancels it.
        handler.postDelayed({
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        },2000)
    }

    override fun setLayoutRes(): Int {
        return R.layout.act_splash
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
