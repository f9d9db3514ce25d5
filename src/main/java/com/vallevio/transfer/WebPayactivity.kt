package com.vallevio.transfer

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/** Shows the payment page whose URL it is handed in the extra "url". */
class WebPayactivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing extra becomes the text "null" through toString rather than throwing.
        webView.loadUrl(intent.getStringExtra("url").toString())
    }
}
