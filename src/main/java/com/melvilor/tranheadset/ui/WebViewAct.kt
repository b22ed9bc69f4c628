/*
 * A screen that shows a web page: startWeb packs the title, address and type into the intent.
 * initBeforeLayout reads them back, sets the title and a back button that finishes the screen, and
 * loads the address.
 */
package com.melvilor.tranheadset.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.tranheadset.R

/**
 * 网页界面：标题 + 返回，加载传入的地址
 */
class WebViewAct : BaseAct() {

    var type = 0

    override fun setLayoutRes(): Int = R.layout.act_web_view

    override fun initBeforeLayout() {
        type = intent.getIntExtra(INTENT_TYPE, 0)
        setTitleMsg(intent.getStringExtra(INTENT_TITLE) ?: "")
        showBack(View.OnClickListener { finish() })
        val webView = findViewById<WebView>(R.id.mWebView)
        // With a WebViewClient set, links open inside this WebView instead of in a browser app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra(INTENT_URL) ?: "")
    }

    companion object {
        private const val INTENT_TITLE = "INTENT_TITLE"
        private const val INTENT_URL = "INTENT_URL"
        private const val INTENT_TYPE = "INTENT_TYPE"

        fun startWeb(context: Context?, title: String, url: String, type: Int) {
            val intent = Intent(context, WebViewAct::class.java)
            intent.putExtra(INTENT_TITLE, title)
            intent.putExtra(INTENT_URL, url)
            intent.putExtra(INTENT_TYPE, type)
            // A null context builds the intent but starts nothing.
            context?.startActivity(intent)
        }
    }
}
